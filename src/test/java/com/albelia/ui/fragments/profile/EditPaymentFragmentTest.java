/*
 * Each test opens MainActivity on the profile screen, taps through to EditPaymentFragment, and
 * works on the card list the test server returns for the signed-in user. The tests cover the
 * default marker, choosing another default, removal, adding a card by form, adding PayPal through
 * its web page, and server refusals. The helpers always look inside whatever fragment is in
 * fragment_container, so they read the screen shown at that moment. row finds cards by their
 * masked title, and dialog and click act on the most recent AlertDialog.
 */
package com.albelia.ui.fragments.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.AddCreditCard;
import com.albelia.api.methods.user.GetAddCreditCardToken;
import com.albelia.ui.MainActivity;
import com.albelia.ui.fragments.login.PayPalRegisterFragment;

import org.apache.http.cookie.Cookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class EditPaymentFragmentTest {
    /**
     * Set by open; every view helper reads through it, so each test must call open first.
     */
    private MainActivity activity;

    @Test
    public void listsTheCardsAndBackReturnsToTheProfile() throws Exception {
        open();
        // The signed-in user starts with one card, ending 4242, which is the default.
        View row = row("xxxx - 4242");
        assertEquals(View.VISIBLE, row.findViewById(R.id.card_default).getVisibility());
        TestUtil.waitUntil("the card logo", () -> TestDevice.server.requests.contains("/images/visa.png"));
        // No PayPal account is linked yet, so its row is hidden.
        assertEquals(View.GONE, view(R.id.paypal_row).getVisibility());
        activity.onBackPressed();
        TestUtil.waitUntil("the profile", () -> current() instanceof UserDetailsExpandFragment);
    }

    @Test
    public void tappingAnotherCardMakesItTheDefault() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        // The second card is added through the API before the screen opens, so the first load
        // already lists both; open signs in again, which this test does not rely on.
        addCardThroughTheApi("5555555555554444");
        open();
        // Non-default rows hide the marker as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row("xxxx - 4444").findViewById(R.id.card_default).getVisibility());
        row("xxxx - 4444").findViewById(R.id.card_details).performClick();
        // The row is looked up again on each check because the list can be rebuilt after the
        // server replies.
        TestUtil.waitUntil("the new default", () -> row("xxxx - 4444").findViewById(R.id.card_default).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row("xxxx - 4242").findViewById(R.id.card_default).getVisibility());
        assertTrue(TestDevice.server.requests.contains("/UpdatePaymentMethod"));
    }

    @Test
    public void removingACardAsksFirst() throws Exception {
        open();
        row("xxxx - 4242").findViewById(R.id.card_delete).performClick();
        assertEquals("Are you sure you want to remove this card?", dialog());
        // The removal request is sent only after the confirmation is accepted.
        click(DialogInterface.BUTTON_POSITIVE);
        TestUtil.waitUntil("the removal notice", () -> dialog().equals("The payment method has been removed."));
        TestUtil.waitUntil("the empty list", () -> !screen().contains("xxxx - 4242"));
        assertTrue(TestDevice.server.requests.contains("/RemovePaymentMethod"));
    }

    @Test
    public void addingACardThroughTheForm() throws Exception {
        open();
        View form = view(R.id.add_card_layout);
        // add_card toggles the form, so after three taps it is open again for the submit.
        view(R.id.add_card).performClick();
        assertEquals(View.VISIBLE, form.getVisibility());
        view(R.id.add_card).performClick();
        assertEquals(View.GONE, form.getVisibility());
        view(R.id.add_card).performClick();
        submit("4000 0566 5566 5556", "12/30", "123");
        TestUtil.waitUntil("the server's notice", () -> dialog().equals("Your Visa card was added"));
        // After success the form is hidden and the number field, child 0, is cleared.
        assertEquals(View.GONE, form.getVisibility());
        assertEquals("", field(0).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen().contains("xxxx - 5556"));
        assertTrue(TestDevice.server.requests.contains("/GetAddCreditCardToken"));
    }

    @Test
    public void addingPayPalShowsItsRow() throws Exception {
        open();
        view(R.id.add_paypal).performClick();
        TestUtil.waitUntil("the PayPal page", () -> current() instanceof PayPalRegisterFragment);
        WebView web = (WebView) current().getView().findViewById(R.id.webview);
        assertEquals(APIMethod.getRelevantServerURL() + "/paypal", shadowOf(web).getLastLoadedUrl());
        // The test fetches the page itself with the app's session cookies and without following
        // redirects. It then hands the redirect target from the Location header to the
        // WebViewClient, as if the WebView had navigated there.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        for (Cookie c : APIMethod.getCookies()) {
            page.addRequestProperty("Cookie", c.getName() + "=" + c.getValue());
        }
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
        TestUtil.waitUntil("the PayPal row", () -> current() instanceof EditPaymentFragment
                && view(R.id.paypal_row).getVisibility() == View.VISIBLE);
        assertTrue(screen().contains("jane@example.com"));
    }

    @Test
    public void refusedCardAndFailedTokenShowTheServersError() throws Exception {
        open();
        view(R.id.add_card).performClick();
        // The server refuses this number; the accepted one differs only in its last digit.
        submit("4000056655665557", "12/30", "123");
        TestUtil.waitUntil("the refusal", () -> dialog().equals("The card number is not valid"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, view(R.id.add_card_layout).getVisibility());
        assertFalse(screen().contains("xxxx - 5557"));

        // Replacing the stored session cookie makes the token request fail before any card is
        // sent.
        Pref.setPrefString(Pref.COOKIES, "SESSION=expired");
        submit("4000056655665556", "12/30", "123");
        TestUtil.waitUntil("the token error", () -> dialog().equals("Please sign in"));
        assertEquals(View.GONE, activity.findViewById(R.id.loader).getVisibility());
        // Only the refused first attempt reached /AddCreditCard; the second stopped at the token
        // step.
        assertEquals(1, Collections.frequency(TestDevice.server.requests, "/AddCreditCard"));
    }

    private void open() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("start_screen", MainActivity.SCREEN_PROFILE);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.findViewById(R.id.edit_payment_methods).performClick();
        TestUtil.waitUntil("the payment screen", () -> current() instanceof EditPaymentFragment);
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        return current().getView().findViewById(id);
    }

    private String screen() {
        return TestUtil.texts(current().getView());
    }

    /**
     * Titles must match exactly; on a miss the error lists the screen's texts to show which rows
     * were there.
     */
    private View row(String title) {
        ViewGroup list = (ViewGroup) view(R.id.card_selector);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.card_title);
            if (t != null && title.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in\n" + screen());
    }

    /**
     * The form's children are taken by position: 0 number, 1 expiry, 2 CVV, 3 submit, so
     * reordering the layout breaks these helpers.
     */
    private TextView field(int i) {
        return (TextView) ((ViewGroup) view(R.id.credit_card_form)).getChildAt(i);
    }

    private void submit(String number, String expiry, String cvv) {
        field(0).setText(number);
        field(1).setText(expiry);
        field(2).setText(cvv);
        ((ViewGroup) view(R.id.credit_card_form)).getChildAt(3).performClick();
    }

    private static String dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns an empty string when there is no dialog or it has been dismissed, so the
        // equality waits keep polling instead of failing.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : "";
    }

    private static void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work the click posted, such as dismissing the dialog, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void addCardThroughTheApi(String number) {
        GetAddCreditCardToken token = new GetAddCreditCardToken(RuntimeEnvironment.getApplication());
        // call runs the request in this thread, and the token's fields then feed the AddCreditCard
        // request.
        token.call();
        Map<String, String> card = new HashMap<>();
        card.put("cardNumber", number);
        card.put("expiry", "12/30");
        card.put("cvv", "123");
        new AddCreditCard(RuntimeEnvironment.getApplication(), token.getToken(), "", card, token.getCallback(),
                token.getProcessorId(), token.getVendorId(), token.getTransactionId(), token.getClientRef()).call();
    }
}
