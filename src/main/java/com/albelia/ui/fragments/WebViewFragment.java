/*
 * Shows a web page or an HTML string inside a fragment and turns app-specific URLs the page
 * navigates to into native actions. The arguments bundle built by newInstance supplies the URL,
 * title and HTML, which handleCreateView and reload read to configure the WebView, copy the API
 * client's cookies into it and start loading. The WebViewClient set in reload sends each
 * navigation through handleRedirect and handleOpenExternalBrowser, which go back, go home, pick a
 * contact, open mail, dial or launch an outside browser. Back handling is shared through
 * mCanGoBack: while it is false the page's own handleBackButton script decides, and once a
 * redirect sets it, back presses go to the activity.
 */
package com.albelia.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.albelia.CallApiMehods;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.UserDetails;
import com.albelia.ui.BaseActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.views.progressbar.ProgressBarCircularIndeterminate;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.http.cookie.Cookie;

public class WebViewFragment extends BaseFragment {

    /**
     * Page URLs containing this string go back or go home, depending on the backType parameter.
     */
    public final static String BACK_TO_HOME = "app://gohome";

    public final static String CLOSE_VIEW = "app5://closeView";

    public static final String TAG = "webview";

    /**
     * Keys of the arguments bundle; ARG_TITLE also decides the initial value of mCanGoBack in
     * handleCreateView.
     */
    public static final String ARG_URL = "uri";
    public static final String ARG_TITLE = "title";
    public static final String ARG_HTML = "html";
    public static final String ARG_HOME_IN_HEADER = "show_home_in_header";

    protected WebView mWebView;

    private ProgressBarCircularIndeterminate mProgress;

    /**
     * Set when a navigation was handled natively; while true, onPageStarted skips redirect
     * handling until reload clears it.
     */
    private boolean mRedirected;

    /**
     * When true, back presses go straight to the activity; when false, the page's script is asked
     * first.
     */
    protected boolean mCanGoBack;

    /**
     * The page is sent here when its handleBackButton script throws, so that handleRedirect can
     * fall back to native back navigation.
     */
    private static final String EXCEPTION_GO_BACK = "app://exceptionGoBack";

    public static final String IS_HOME_FRAG = "is_home_frag";

    public static final String ARG_CAME_FROM_HOME = "is_came_from_home";

    public static WebViewFragment newInstance(String url) {
        return newInstance(null, url);
    }

    /**
     * The title may be null, which leaves mCanGoBack false and the header without a title.
     */
    public static WebViewFragment newInstance(String title, String url) {
        WebViewFragment f = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        f.setArguments(args);

        return f;
    }

    @Override
    public boolean handleBackPressed() {
        // Walks back through the WebView's own history before letting anything else handle the
        // press.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    @Override
    protected boolean canGoBack() {
        return mCanGoBack;
    }

    @Override
    public boolean onBackPressed() {
        // With mCanGoBack true the activity handles the press; otherwise the page's
        // handleBackButton() runs, and if it is missing or throws, navigating to EXCEPTION_GO_BACK
        // sets mCanGoBack and calls the activity's back handling.
        if (mCanGoBack) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        } else {
            mWebView.loadUrl("javascript:try { handleBackButton(); } catch ( e ) { window.location='" + EXCEPTION_GO_BACK + "'; }");
        }
        // Always reports the press as consumed, even when only the page script was asked.
        return true;
    }

    @Override
    public boolean shouldShowOpenTableBubble() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        {
            Logger.l("CookieSyncManager.createInstance()");
            // Creates the sync manager that setCookies later reaches through getInstance().sync(),
            // so this must run before handleCreateView.
            CookieSyncManager.createInstance(getActivity().getApplicationContext());
        }
    }

    /**
     * Writes any HTML string passed to it to the log.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            Logger.l(html);
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.handleCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(getLayout(), container, false);

        // A fragment opened with a title starts with native back behaviour; one without a title
        // lets the page handle back first.
        mCanGoBack = getArguments().getString(ARG_TITLE) != null;

        mProgress = (ProgressBarCircularIndeterminate) v.findViewById(R.id.progress);
        mWebView = (WebView) v.findViewById(R.id.webview);

        setWebViewBackground();

        mWebView.getSettings().setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            mWebView.getSettings().setAllowContentAccess(true);
        // File access is allowed, but from API 16 on, pages loaded from file URLs may not read
        // other files or other origins.
        mWebView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        mWebView.getSettings().setDomStorageEnabled(true);
        // Lets scripts open new windows; the plain WebChromeClient set below receives those
        // requests.
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);

        mWebView.setWebChromeClient(new WebChromeClient());

        // Cookies are copied before reload so that the first request already carries the API
        // session.
        setCookies(mWebView);

        mWebView.requestFocus(View.FOCUS_DOWN);
        // Down and up touches give the WebView focus when it lacks it; returning false leaves the
        // event to the WebView's own handling.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);

        // Hook for subclasses, called after all default settings and before the first load.
        setExtraProperties(mWebView);

        reload();

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The request code here matches the one used in openContactList; a cancelled pick
            // tells the page the selection failed.
            case PICK_CONTACT_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    onContactSelected(data);
                } else {
                    applySelectedEmailFailed();
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Subclasses may override this to change the colour shown before the page draws.
     */
    protected void setWebViewBackground() {
        mWebView.setBackgroundColor(getColorRes(R.color.webview_background_before_loading));
    }

    protected void setExtraProperties(View v) {
        // do nothing
    }

    protected String getURL() {
        return getArguments().getString(ARG_URL);
    }

    /**
     * @return true if handled redirect
     */
    protected boolean handleRedirect(final String url) {
        boolean handled = true;
        if (url.contains(EXCEPTION_GO_BACK)) {
            // Setting the flag before calling the activity means the back press that comes from
            // this call is not sent to the page script again.
            mCanGoBack = true;
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
        else if (url.contains("app://goback.takeaway")) {
            goBack(url, new CheckUserLogInListener() {
                @Override
                public void onCheckUserDone() {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        } else if (url.contains(BACK_TO_HOME) || url.contains("app://gohome.takeaway")) {
            final boolean shouldGoback = url.contains("backType=back");
            goBack(url, new CheckUserLogInListener() {
                @Override
                public void onCheckUserDone() {
                    if (getActivity() != null) {
                        if (shouldGoback) {
                            getActivity().onBackPressed();
                            boolean isCameFromHome = getArguments().getBoolean(ARG_CAME_FROM_HOME);
                            if (isCameFromHome) {
                                getActivity().overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_fade_out);
                            } else {
                                getActivity().overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
                            }
                        } else {
                            ((BaseActivity) getActivity()).gotoHome();
                        }
                    }
                }
            });
        } else if (url.contains("app://getContactsEmail")) {
            openContactList();
        } else if (url.contains("mailto:")) {
            // mailto links open a chooser for apps that handle ACTION_SENDTO with that URI.
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)), "Choose"));
        } else if (url.contains("tel:")) {
            // tel links open the dialer with the number filled in, without starting a call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Request code that identifies the contact-picker result in onActivityResult.
     */
    private static final int PICK_CONTACT_RESULT = 7154;

    private void openContactList() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // Setting the email content type limits the picker to contact email entries, so the
        // returned URI points at one email row.
        intent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT_RESULT);
    }

    /**
     * Reads the picked email and name and passes them to the page's applySelectedEmail(0, name,
     * email); any exception, such as a missing column, ends in applySelectedEmail(1). When the
     * activity is gone it returns before querying, without calling the page.
     */
    private void onContactSelected(Intent data) {
        Cursor cursor = null;

        try {
            Uri result = data.getData();
            if (getActivity() == null) {
                return;
            }

            cursor = getActivity().getContentResolver().query(result, null, null, null,
                    null);
            // Only the first row of the returned URI is read.
            cursor.moveToFirst();

            // get email
            String email = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));

            // get name
            String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

            if (!email.isEmpty()) {
                // escape for the JavaScript string literals
                String safeName = String.valueOf(name).replace("\\", "\\\\").replace("'", "\\'");
                String safeEmail = email.replace("\\", "\\\\").replace("'", "\\'");
                mWebView.loadUrl("javascript:applySelectedEmail(0,'" + safeName + "','" + safeEmail + "')");
            } else {
                applySelectedEmailFailed();
            }

        } catch (Exception e) {
            Logger.l(e);
            applySelectedEmailFailed();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Status 1 with no other arguments is how the page learns that no email was picked.
     */
    private void applySelectedEmailFailed() {
        mWebView.loadUrl("javascript:applySelectedEmail(1)");
    }

    /**
     * Marks the fragment for native back navigation, then runs the listener either at once or
     * after a user-details check when the URL carries isLoggedIn=true.
     */
    private void goBack(final String url, final CheckUserLogInListener listener) {
        mCanGoBack = true;
        CheckUserLogInListener listenerTemp = new CheckUserLogInListener() {
            @Override
            public void onCheckUserDone() {
                listener.onCheckUserDone();
            }
        };

        if (url.contains("isLoggedIn=true")) {
            checkIfUserLoggedIng(listenerTemp);
        } else {
            listenerTemp.onCheckUserDone();
        }
    }

    @Override
    protected void updateHeader() {
        // Rebuilt from the arguments on every call, so the header state comes only from ARG_TITLE
        // and ARG_HOME_IN_HEADER.
        if (getHeader() != null) {
            getHeader().clear();

            String title = getArguments().getString(ARG_TITLE);
            if (title != null) {
                // The FAQ title, compared without case, is passed with the extra flag; any other
                // title uses the plain setter.
                if (title.equalsIgnoreCase(getStringRes(R.string.app_faq))) {
                    getHeader().setTitle(title, true);
                } else {
                    getHeader().setTitle(title);
                }
                getHeader().showHeader();
            }

            if (getArguments().getBoolean(ARG_HOME_IN_HEADER, false)) {
                getHeader().showHomeButton(true);
            } else {
                getHeader().showBackButton(true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                });
            }
        }
    }

    /**
     * Subclasses may return another layout, which must still contain views with ids progress and
     * webview.
     */
    protected int getLayout() {
        return R.layout.frag_webview;
    }

    /**
     * Installs a new WebViewClient, clears mRedirected and loads either the ARG_HTML string or
     * getURL(), showing the progress view until onPageFinished hides it.
     */
    public void reload() {
        Logger.l("reload");
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.l("onPageStarted: " + url);
                // A URL containing bogus.com stops loading and swaps in a plain client, so none of
                // the handlers below run for later pages.
                if (!TextUtils.isEmpty(url) && url.contains("bogus.com")) {
                    Logger.l("page started with bogus - cleanup");
                    mWebView.stopLoading();
                    mWebView.setWebViewClient(new WebViewClient()); // Remove
                    // the custom
                    // client
                    mWebView.loadData("<html></html>", "text/html", "utf-8"); // empty
                }

                // Only the first handled navigation counts here; after that the flag stays set
                // until reload resets it.
                if (!mRedirected) {
                    mRedirected = handleRedirect(url);
                    if (!mRedirected) {
                        mRedirected = handleOpenExternalBrowser(url);
                    }
                }
                mWebView.setVisibility(View.VISIBLE);
                // A URL containing site/login is not shown: the view is hidden, an error dialog
                // appears and loading stops with the custom client removed.
                if (!TextUtils.isEmpty(url) && url.contains("site/login")) {
                    mWebView.setVisibility(View.INVISIBLE);
                    if (getActivity() != null) {
                        ErrorDialog.show(getActivity(), "",
                                getStringRes(R.string.unexpect_error),
                                getStringRes(R.string.ok), null);
                    }

                    mWebView.stopLoading();
                    mWebView.setWebViewClient(new WebViewClient()); // Remove
                    // the custom
                    // client
                    mWebView.loadData("", "text/html", "utf-8"); // empty
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.l("onPageFinished: " + url);
                // Hides the progress view shown by reload; the WebView itself stays as
                // onPageStarted left it.
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading a URL that was turned into a
                // native action.
                mRedirected = handleRedirect(url);
                if (!mRedirected) {
                    mRedirected = handleOpenExternalBrowser(url);
                }
                return mRedirected;
            }


            @Override
            public void onLoadResource(WebView view, String url) {
                Logger.l("onLoadResource: " + url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                OnDialogClickListener dialogListener = new OnDialogClickListener() {

                    @Override
                    public void onYesDefaultClick() {
                        if (getActivity() != null) {
                            getActivity().onBackPressed();
                        }
                    }
                };
                // Without a network the dialog explains that, and its OK button leaves the screen
                // through the activity's back handling.
                if (!APIMethod.isNetworkAvail(getActivity())) {
                    if (getActivity() != null) {
                        ErrorDialog.show(getActivity(), 0, "",
                                getStringRes(R.string.no_network),
                                getStringRes(R.string.ok), "", dialogListener);
                    }
                } else {
                    // Errors for bogus.com and for the app's own go-home and go-back URLs are
                    // ignored, because those URLs are handled natively rather than loaded; a null
                    // failingUrl always shows the error.
                    if ((failingUrl == null) || (!failingUrl.contains("bogus.com") && !failingUrl.contains("app://gohome") && !failingUrl.contains("app://goback.takeaway"))) {

                        Logger.l("onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
                        mWebView.setVisibility(View.INVISIBLE);
                        if (getActivity() != null) {
                            ErrorDialog.show(getActivity(), 0, "",
                                    getStringRes(R.string.unexpect_error),
                                    getStringRes(R.string.ok), "", dialogListener);
                        }
                    }
                }
            }
        });

        mRedirected = false;

        String htmlString = getArguments().getString(ARG_HTML);
        // Inline HTML is loaded with a fixed base URL so its relative links resolve against that
        // host.
        if (!android.text.TextUtils.isEmpty(htmlString)) {
            mWebView.loadDataWithBaseURL("http://www.host.example", htmlString, "text/html", "utf-8", null);
        } else {
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            // The API's User-Agent is sent as a header only on this first URL request, not on
            // later navigations.
            extraHeaders.put("User-Agent", APIMethod.getUserAgent(getActivity()));
            mWebView.loadUrl(getURL(), extraHeaders);
        }

        mWebView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.VISIBLE);

    }

    /**
     * Copies each API client cookie into the WebView's cookie store under its own domain, then
     * syncs; for example name sid, value abc and domain example.com give "sid=abc;
     * domain=example.com".
     */
    protected void setCookies(WebView webView) {
        Logger.l("setCookies");
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {

            List<Cookie> cookies = APIMethod.getCookies();
            if (cookies != null) {
                for (ListIterator<Cookie> iter = cookies.listIterator(); iter
                        .hasNext(); ) {
                    Cookie cookie = iter.next();
                    String cookieString = cookie.getName() + "="
                            + cookie.getValue() + "; domain="
                            + cookie.getDomain();
                    cookieManager.setCookie(cookie.getDomain(), cookieString);
                    Logger.l("setBrowserCookie: " + cookie.getDomain() + ": " + cookie.getName());
                }
            }

            Logger.l("setCookies done - CookieSyncManager.getInstance().sync()");
            CookieSyncManager.getInstance().sync();

        }
    }

    /**
     * Shows a loader and runs GetUserDetails in the background; on completion the loader is
     * hidden, an error code of 0 logs the user into the app, and the listener runs whatever the
     * result. When the activity is gone nothing is started and the listener is not called.
     */
    private void checkIfUserLoggedIng(final CheckUserLogInListener listener) {
        showLoader(true);

        // Reads the cookies the WebView holds for the page currently shown.
        String cookie = CookieManager.getInstance().getCookie(mWebView.getUrl());

        // The current page's cookies are stored before the request, for GetUserDetails
        // to send.
        Pref.setPrefString("cookies", cookie);

        if (getActivity() != null) {
            GetUserDetails getUserDetails = new GetUserDetails(getActivity());
            CustomAsyncTask task = new CustomAsyncTask(getUserDetails, new CustomAsyncTask.DoneListener() {
                @Override
                public void onDone(APIMethod method) {
                    showLoader(false);

                    final GetUserDetails methodCasted = (GetUserDetails) method;
                    UserDetails userDetails = methodCasted.getResult();

                    final int errorCode = methodCasted.getErrorCode();
                    if (errorCode == 0) {
                        logInToApp(userDetails);
                    }

                    listener.onCheckUserDone();
                }
            });
            task.execute();
        }
    }

    /**
     * The three nikoovim preferences are reset when the fragment is detached, or when attached and
     * should_load_nikoovim is true; the login preferences are written in every case.
     */
    private void logInToApp(UserDetails userDetails) {
        if (isAdded()) {
            if (getBooleanRes(R.bool.should_load_nikoovim)) {
                Pref.setPrefInt("nikoovim_quantity", 0);
                Pref.setPrefInt("nikoovim_count", 0);
                Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
            }
        } else {
            Pref.setPrefInt("nikoovim_quantity", 0);
            Pref.setPrefInt("nikoovim_count", 0);
            Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
        }

        Pref.setPrefBoolean("is_looged_in", true);
        // The username from the fetched details is stored as the email.
        Pref.setPrefString("email", userDetails.getUsername());
        Pref.setPrefBoolean("should_show_insert_code_pin", true);
        Pref.setPrefBoolean("should_init_mix_panel_notifications", true);
        Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", userDetails.getUsername());

        Pref.setPrefBoolean("guide_shown", true);
        Pref.setPrefBoolean("came_from_browse_app", false);

        if (getActivity() != null) {
            // Uses the application context so the calls do not hold on to this activity.
            CallApiMehods.callAllMethod(getActivity().getApplicationContext(), false);
        }
    }

    /**
     * Callback that handleRedirect passes through goBack to run after any login check finishes.
     */
    interface CheckUserLogInListener {
        void onCheckUserDone();
    }

    private boolean handleOpenExternalBrowser(String url) {
        if (url != null) {
            if (url.toLowerCase().startsWith("openineexternalbrowser")) {
                url = url.replaceFirst("(?i)openineexternalbrowser:", "");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                return true;
            }
        }

        return false;
    }
}
