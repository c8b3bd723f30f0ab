package com.albelia.ui.fragments.login;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.albelia.CallApiMehods;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.UserDetails;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;

/**
 * Base of the sign-in and registration screens. A successful Login or Register call leaves the
 * session cookie set; the user details are then fetched and the login is recorded as
 * WebViewFragment.logInToApp records it, plus the user id, before HomeActivity opens.
 */
public abstract class BaseLoginFragment extends BaseFragment {

    /**
     * Checks that no value is empty. Otherwise one message lists the labels of the empty ones,
     * after the "please fill in" header and separated by new_line, as EditAccountFragment does.
     */
    protected boolean validateFilled(String[] values, int[] labels) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (TextUtils.isEmpty(values[i])) {
                if (sb.length() > 0) {
                    sb.append(getString(R.string.new_line));
                }
                sb.append(getString(labels[i]));
            }
        }

        if (sb.length() > 0) {
            ErrorDialog.show(getActivity(), getString(R.string.error), getString(R.string.plese_fill_in) + sb.toString(),
                    getString(R.string.ok), null);
            return false;
        }
        return true;
    }

    /**
     * Calls the Login or Register method on a background thread. On ErrorCode 0 the user details
     * are fetched and the login recorded; any failure shows the server's text.
     */
    protected void loginInBackground(final APIMethod method) {
        final Context context = getActivity().getApplicationContext();
        showLoader(true);
        new Thread(new Runnable() {
            private UserDetails mUserDetails;
            private String mError;

            @Override
            public void run() {
                method.call();
                mError = method.getReturnString();

                if (method.getErrorCode() == 0) {
                    GetUserDetails details = new GetUserDetails(context);
                    details.call();
                    if (details.getErrorCode() == 0) {
                        mUserDetails = details.getResult();
                    } else {
                        mError = details.getReturnString();
                    }
                }

                // If the fragment was detached during the calls, the result is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoader(false);
                            if (getActivity() == null) {
                                return;
                            }
                            if (mUserDetails != null) {
                                logInToApp(mUserDetails);
                            } else {
                                ErrorDialog.show(getActivity(), getString(R.string.error), mError, getString(R.string.ok), null);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes the login prefs as WebViewFragment.logInToApp does, plus the user id that
     * QuickPayReceiptFragment reads and the names that the sign-in stores, then opens the home
     * screen and finishes this activity.
     */
    protected void logInToApp(UserDetails userDetails) {
        if (getBooleanRes(R.bool.should_load_nikoovim)) {
            Pref.setPrefInt("nikoovim_quantity", 0);
            Pref.setPrefInt("nikoovim_count", 0);
            Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
        }

        Pref.setPrefBoolean("is_looged_in", true);
        Pref.setPrefString("email", userDetails.getUsername());
        Pref.setPrefString("mycheck_user_id", String.valueOf(userDetails.getId()));
        Pref.setPrefString("first_name", userDetails.getFirstName());
        Pref.setPrefString("last_name", userDetails.getLastName());
        Pref.setPrefBoolean("should_show_insert_code_pin", true);
        Pref.setPrefBoolean("should_init_mix_panel_notifications", true);
        Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", userDetails.getUsername());

        Pref.setPrefBoolean("guide_shown", true);
        Pref.setPrefBoolean("came_from_browse_app", false);

        CallApiMehods.callAllMethod(getActivity().getApplicationContext(), false);

        Intent intent = new Intent(getActivity(), HomeActivity.class);
        startActivity(intent);
        getActivity().finish();
    }
}
