package com.albelia.ui.fragments.profile;

import android.content.Intent;
import android.view.View;

import com.albelia.CallApiMehods;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.ui.SplashActivity;
import com.albelia.ui.dialogs.OnDialogClickListener;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.BaseFragment;

/**
 * Base of the profile screen: its header and the logout.
 */
public abstract class UserDetailsFragmentBase extends BaseFragment {

    private static final int REQUEST_LOGOUT = 1;

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.profile_title);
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

    /**
     * Asks first; yes logs out and returns to the splash screen.
     */
    public void showLogoutPopup() {
        YesNoDialog.show(getActivity(), REQUEST_LOGOUT, null, getString(R.string.profile_logout_question),
                getString(R.string.yes), getString(R.string.no), new OnDialogClickListener() {
                    @Override
                    public void onYesDefaultClick() {
                        logout();
                    }
                });
    }

    /**
     * Clears the login prefs written at login and the keys CallApiMehods keeps, then starts the
     * splash screen in a new task, so no screen of the session stays behind it.
     */
    private void logout() {
        if (getActivity() == null) {
            return;
        }
        CallApiMehods.onLogout();
        Pref.setPrefBoolean("is_looged_in", false);
        Pref.setPrefString("email", "");
        Pref.setPrefString("mycheck_user_id", "");
        Pref.setPrefString("cookies", "");
        Pref.clearCachedPin();

        Intent intent = new Intent(getActivity(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        getActivity().finish();
    }
}
