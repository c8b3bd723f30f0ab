package com.albelia.ui.fragments.login;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.api.APIMethod;
import com.albelia.ui.fragments.WebViewFragment;

/**
 * The server's PayPal page. The page adds PayPal as a payment method and then redirects to
 * http://www.bogus.com/...?result=..&token=..&error=.. (the redirect form
 * EditPaymentFragment.parseRedirect knows); that redirect is handed to the listener.
 */
public class PayPalRegisterFragment extends WebViewFragment {

    private static final String REDIRECT_HOST = "www.bogus.com";
    private static final String ARG_TITLE_RES = "title_res";

    private OnAddCardFinishedListener mOnAddCardFinishedListener;
    private boolean mFinished;

    public PayPalRegisterFragment() {
    }

    /**
     * Opens the server page with the given name, e.g. "paypal".
     */
    public static PayPalRegisterFragment newInstance(String page) {
        PayPalRegisterFragment fragment = new PayPalRegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, APIMethod.getRelevantServerURL() + "/" + page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called before the fragment is shown, so only the resource id is kept here.
     */
    public void setTitle(int resId) {
        getArguments().putInt(ARG_TITLE_RES, resId);
    }

    public void setOnAddCardFinishedListener(OnAddCardFinishedListener listener) {
        mOnAddCardFinishedListener = listener;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a title, Back leaves the page directly (see WebViewFragment).
        int titleRes = getArguments().getInt(ARG_TITLE_RES);
        if (titleRes != 0) {
            getArguments().putString(ARG_TITLE, getString(titleRes));
        }
        return super.handleCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Once finished, the page history is not unwound: the listener's Back leaves this screen.
     */
    @Override
    public boolean handleBackPressed() {
        if (mFinished) {
            return false;
        }
        return super.handleBackPressed();
    }

    @Override
    protected boolean handleRedirect(String url) {
        if (url.contains(REDIRECT_HOST)) {
            // The redirect may be reported both on loading and on page start; it is handled once.
            if (!mFinished) {
                mFinished = true;
                mCanGoBack = true;
                Uri uri = Uri.parse(url);
                mOnAddCardFinishedListener.onAddCardFinished(this, uri.getQueryParameter("firstName"),
                        uri.getQueryParameter("lastName"), uri.getQueryParameter("email"),
                        uri.getQueryParameter("token"), uri.getQueryParameter("error"));
            }
            return true;
        }
        return super.handleRedirect(url);
    }

    public interface OnAddCardFinishedListener {
        void onAddCardFinished(PayPalRegisterFragment fragment, String firstName, String lastName, String email,
                String token, String error);
    }
}
