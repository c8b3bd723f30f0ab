package com.albelia.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.RewardListActivity;
import com.albelia.ui.dialogs.WebViewDialog;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Booking page address. When it is opened from home, the user's details are appended as
     * further query parameters.
     */
    private static final String PAGE = "https://www.drarora.example/book?venue=drarora";

    @Test
    public void bookATableFromHomeLoadsThePageWithTheAppsUserAgentAndSession() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_book_a_table).performClick();
        WebViewFragment page = page(opened(home));
        // The shadow records what the WebView was asked to load and with which headers.
        ShadowWebView web = shadowOf(page.mWebView);

        assertEquals(PAGE + "&firstName=Jane&lastName=Doe&emailAddress=jane%40example.com", web.getLastLoadedUrl());
        // The page request carries the same User-Agent as the app's API calls.
        assertEquals(APIMethod.getUserAgent(home), web.getLastAdditionalHttpHeaders().get("User-Agent"));
        // The API's SESSION cookie is copied into the WebView's cookie manager for the server
        // address, so the page runs in the same session.
        assertEquals("SESSION=" + session(), CookieManager.getInstance().getCookie(APIMethod.getRelevantServerURL()));
        View spinner = page.getView().findViewById(R.id.progress);
        // The spinner shows from the start and hides once the page finishes. The client callbacks
        // are called by hand because the shadow WebView loads nothing.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        web.getWebViewClient().onPageStarted(page.mWebView, web.getLastLoadedUrl(), null);
        web.getWebViewClient().onPageFinished(page.mWebView, web.getLastLoadedUrl());
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void bookATableFromABusinessGoesHomeOnAppGohome() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_locations).performClick();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Waits for the business list to fill before picking its first row.
        TestUtil.waitUntil("the businesses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) main.findViewById(R.id.list);
                return list != null && list.getCount() > 0;
            }
        });
        ListView list = (ListView) main.findViewById(R.id.list);
        // Opened from a business, the page loads that business's own website instead of the
        // booking address.
        String website = ((Business) list.getItemAtPosition(0)).getWebsite();
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.book_a_table_btn).performClick();
        WebViewDialog dialog = opened(main);
        assertEquals(website, shadowOf(page(dialog).mWebView).getLastLoadedUrl());

        assertTrue(client(dialog).shouldOverrideUrlLoading(page(dialog).mWebView, "app://gohome"));
        assertEquals(HomeActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void rewardDetailsShowItsTitleInTheHeaderAndCloseOnCloseAddress() throws Exception {
        final RewardListActivity rewards = Robolectric.buildActivity(RewardListActivity.class).setup().get();
        TestUtil.waitUntil("the rewards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) rewards.findViewById(R.id.list)).getCount() > 0;
            }
        });
        ((ListView) rewards.findViewById(R.id.list)).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebViewFragment page = page(rewards);

        // Reward pages load BENEFIT_URL followed by the reward id, which is 1 for the first row
        // here.
        assertEquals(APIMethod.BENEFIT_URL + "1", shadowOf(page.mWebView).getLastLoadedUrl());
        // Compared ignoring case because the header shows titles in capitals.
        assertTrue(((TextView) rewards.findViewById(R.id.header_title)).getText().toString().equalsIgnoreCase("Free curry"));
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.header_back).getVisibility());
        assertTrue(shadowOf(page.mWebView).getWebViewClient().shouldOverrideUrlLoading(page.mWebView, "app://close.address"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rewards.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebViewFragment);
    }

    @Test
    public void aPageOfItsOwnShowsInlineHtmlAndTheHomeButton() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The arguments are edited before the fragment is attached, so it loads inline HTML
        // instead of a URL, and the header shows home rather than back.
        WebViewFragment page = WebViewFragment.newInstance("Help", null);
        page.getArguments().putString(WebViewFragment.ARG_HTML, "<p>Ask us</p>");
        page.getArguments().putBoolean(WebViewFragment.ARG_HOME_IN_HEADER, true);
        home.switchFragment(page);
        shadowOf(Looper.getMainLooper()).idle();

        // Inline HTML goes through loadDataWithBaseURL.
        assertEquals("<p>Ask us</p>", shadowOf(page.mWebView).getLastLoadDataWithBaseURL().data);
        assertTrue(((TextView) home.findViewById(R.id.header_title)).getText().toString().equalsIgnoreCase("Help"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.header_home).getVisibility());
        assertFalse(home.findViewById(R.id.header_back).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.header_home).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedContactReachesThePageAndACancelledPickReportsFailure() throws Exception {
        WebViewDialog dialog = dialog();
        WebViewFragment page = page(dialog);
        assertTrue(client(dialog).shouldOverrideUrlLoading(page.mWebView, "app://getContactsEmail"));
        ShadowActivity.IntentForResult pick = shadowOf(dialog).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE, pick.intent.getType());

        // Serves one contact row for the picked URI, so the fragment can read its email and
        // display name.
        Uri contact = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Contacts.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"ann@example.com", "Ann O'Neil"}});
        shadowOf(dialog.getContentResolver()).setCursor(contact, cursor);
        shadowOf(dialog).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        // The pick is passed back by calling applySelectedEmail with 0, the name and the email.
        // The apostrophe in "Ann O'Neil" is escaped with a backslash so the quoted JavaScript
        // string stays closed.
        assertEquals("javascript:applySelectedEmail(0,'Ann O\\'Neil','ann@example.com')", shadowOf(page.mWebView).getLastLoadedUrl());

        client(dialog).shouldOverrideUrlLoading(page.mWebView, "app://getContactsEmail");
        // A cancelled pick calls applySelectedEmail with only the argument 1.
        shadowOf(dialog).receiveResult(shadowOf(dialog).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:applySelectedEmail(1)", shadowOf(page.mWebView).getLastLoadedUrl());
    }

    @Test
    public void backWithoutATitleAsksThePageAndEndsInARealBackWhenThePageLacksIt() throws Exception {
        WebViewDialog dialog = dialog();
        // With no header title, back is first handed to the page's handleBackButton, wrapped in
        // try, and the dialog stays open.
        dialog.onBackPressed();
        assertTrue(shadowOf(page(dialog).mWebView).getLastLoadedUrl().startsWith("javascript:try { handleBackButton(); }"));
        assertFalse(dialog.isFinishing());

        assertTrue(client(dialog).shouldOverrideUrlLoading(page(dialog).mWebView, "app://exceptionGoBack"));
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void loadErrorsShowTheUnexpectedOrNoNetworkErrorAndALoginPageIsHidden() throws Exception {
        WebViewDialog dialog = dialog();
        WebViewFragment page = page(dialog);
        client(dialog).onReceivedError(page.mWebView, -10, "net::ERR_UNKNOWN_URL_SCHEME", "app://goback.takeaway");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // An error on the page itself hides the WebView and, with a network present, shows the
        // generic error.
        client(dialog).onReceivedError(page.mWebView, -2, "net::ERR_FAILED", PAGE);
        assertEquals(View.INVISIBLE, page.mWebView.getVisibility());
        assertEquals(dialog.getString(R.string.unexpect_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Confirming the error hands control to the page's back handler, the same route the back
        // button takes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page.mWebView).getLastLoadedUrl().startsWith("javascript:try { handleBackButton(); }"));

        dialog = dialog();
        // With no active network, the same error shows the no-network message instead.
        shadowOf((ConnectivityManager) dialog.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client(dialog).onReceivedError(page(dialog).mWebView, -2, "net::ERR_INTERNET_DISCONNECTED", PAGE);
        assertEquals(dialog.getString(R.string.no_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        dialog = dialog();
        page = page(dialog);
        WebViewClient client = client(dialog);
        // Starting to load the server's /site/login address is treated as an error too: the
        // WebView is hidden and the generic error shown.
        client.onPageStarted(page.mWebView, APIMethod.getRelevantServerURL() + "/site/login", null);
        assertEquals(View.INVISIBLE, page.mWebView.getVisibility());
        assertEquals(dialog.getString(R.string.unexpect_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The fragment also installs a new WebViewClient, so client() now returns a different
        // object from the one captured above.
        assertNotSame(client, client(dialog));
    }

    @Test
    public void goingBackRedirectsLeaveThePageWithoutGoingHome() throws Exception {
        // Both addresses mean "go back": the dialog finishes without starting home. The URL is the
        // assertion message, to tell the two cases apart.
        for (String url : new String[]{"app://gohome?backType=back", "app://goback.takeaway"}) {
            WebViewDialog dialog = dialog();
            assertTrue(client(dialog).shouldOverrideUrlLoading(page(dialog).mWebView, url));
            assertTrue(url, dialog.isFinishing());
            assertNull(url, shadowOf(dialog).getNextStartedActivity());
        }
    }

    @Test
    public void gohomeWithIsLoggedInLogsInTheUserOfThePageSession() throws Exception {
        // Signs in as one account to capture its session, then as another. The page below is then
        // given the first account's SESSION cookie.
        TestUtil.signIn("nocard@example.com", "2222");
        String pageSession = session();
        TestUtil.signIn("jane@example.com", "1234");
        final WebViewDialog dialog = dialog();
        CookieManager.getInstance().setCookie(PAGE, "SESSION=" + pageSession);

        // With isLoggedIn=true the app adopts the page's session. It fetches the user details and
        // stores that account's email and logged-in flag before going home.
        assertTrue(client(dialog).shouldOverrideUrlLoading(page(dialog).mWebView, "app://gohome?isLoggedIn=true"));
        TestUtil.waitUntil("home", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(dialog).peekNextStartedActivity() != null;
            }
        });
        assertEquals(HomeActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(TestDevice.server.requests.contains("/GetUserDetails"));
        assertEquals("nocard@example.com", Pref.getPrefString(Pref.EMAIL));
        assertTrue(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
    }

    @Test
    public void mailTelAndExternalLinksOpenOtherApps() throws Exception {
        WebViewDialog dialog = dialog();
        WebViewClient client = client(dialog);
        // mailto links open a chooser around an ACTION_SENDTO intent for the same address.
        assertTrue(client.shouldOverrideUrlLoading(page(dialog).mWebView, "mailto:hello@drarora.example"));
        Intent chooser = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hello@drarora.example", mail.getDataString());

        // tel links open the dialer with the number rather than placing a call.
        assertTrue(client.shouldOverrideUrlLoading(page(dialog).mWebView, "tel:02071234567"));
        Intent dial = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02071234567", dial.getDataString());

        // The openineexternalbrowser: prefix is stripped and the rest opened with ACTION_VIEW.
        // None of the three links closes the dialog.
        assertTrue(client.shouldOverrideUrlLoading(page(dialog).mWebView, "openineexternalbrowser:https://www.drarora.example/Menu?Dish=Ruby"));
        Intent view = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.drarora.example/Menu?Dish=Ruby", view.getDataString());
        assertFalse(dialog.isFinishing());
    }

    private static WebViewDialog dialog() {
        // Opens the booking address directly, passing it in the html extra the same way home does.
        return Robolectric.buildActivity(WebViewDialog.class, new Intent(RuntimeEnvironment.getApplication(),
                WebViewDialog.class).putExtra("html", PAGE)).setup().get();
    }

    private static WebViewDialog opened(final Activity from) throws Exception {
        // Polls rather than reading once, so a start that happens after the click has returned
        // still counts.
        TestUtil.waitUntil("the page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(WebViewDialog.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(WebViewDialog.class, intent).setup().get();
    }

    private static WebViewFragment page(FragmentActivity activity) {
        // Null when the container holds some other fragment or none.
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static WebViewClient client(FragmentActivity activity) {
        return shadowOf(page(activity).mWebView).getWebViewClient();
    }

    private static String session() {
        // Returns the value of the first SESSION cookie among the API cookies, or null if there is
        // none.
        for (Cookie cookie : APIMethod.getCookies()) {
            if (cookie.getName().equals("SESSION")) {
                return cookie.getValue();
            }
        }
        return null;
    }
}
