/*
 * Shows a loader while a ForgotPassword request is sent for an e-mail address, then shows the
 * server's return text in a dialog. The constructor stores the e-mail and calls show(), which is
 * where the work begins. doInBackground makes the request and then uses post to show the dialog.
 * The dialog is titled notice when the error code is 0 and error otherwise.
 */
package com.albelia.ui.fragments.login;

import android.content.Context;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to reset the PIN of the given e-mail and shows its answer. The work starts in
 * the constructor.
 */
public class ForgotPasswordLoader extends BaseLoader {

    private String mEmail;

    public ForgotPasswordLoader(Context context, String email) {
        super(context);
        // The e-mail must be stored before show(), because the request reads mEmail once the work
        // begins.
        mEmail = email;
        show();
    }

    @Override
    protected void doInBackground() {
        final ForgotPassword method = new ForgotPassword(getContext(), mEmail);
        method.call();

        // The dialog is built inside post instead of directly on the background thread.
        post(new Runnable() {
            @Override
            public void run() {
                // Error code 0 gives a notice title; any other code gives an error title. The
                // message is the server's return text in both cases.
                String title = getContext().getString(method.getErrorCode() == 0 ? R.string.notice : R.string.error);
                ErrorDialog.show(getContext(), title, method.getReturnString(), getContext().getString(R.string.ok), null);
            }
        });
    }

    /**
     * POST /ForgotPassword with Username; the reply is the envelope only.
     */
    private static class ForgotPassword extends APIPostMethod {

        public ForgotPassword(Context context, String email) {
            super(context);
            setCacheable(false);
            // The e-mail address is sent under the parameter name Username.
            addParams("Username", email);
        }

        @Override
        protected String getURL() {
            return APIMethod.getRelevantServerURL() + "/ForgotPassword";
        }

        @Override
        protected boolean parse(JSONObject json) throws JSONException {
            // No fields are read from the reply; the loader uses only the error code and the
            // return text.
            return false;
        }
    }
}
