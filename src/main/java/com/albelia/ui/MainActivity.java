/*
 * Picks the first screen from the "start_screen" extra, building it with buildScreen and the
 * "params" extra, and answers getOrderId from the saved ORDER_ID preference.
 */
package com.albelia.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.data.UserDetails;
import com.albelia.ui.fragments.biz.BusinessListPagerFragment;
import com.albelia.ui.fragments.biz.QuickPayReceiptFragment;
import com.albelia.ui.fragments.dinein.CodeFragment;

/**
 * Hosts the screens opened with the "start_screen" extra: 2 the code screen ("params" is the
 * CodeScreenLauncher Bundle), 4 the quick-pay receipt, 16 editing the account ("params" is the
 * UserDetails), SCREEN_PROFILE and SCREEN_LOCATIONS.
 */
public class MainActivity extends BaseActivity implements OrderTrackerController {

    public static final int SCREEN_PROFILE = 17;
    public static final int SCREEN_LOCATIONS = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the shown screen,
        // and showing again would replace it.
        if (savedInstanceState == null) {
            showFragment(buildScreen(getIntent().getIntExtra("start_screen", SCREEN_PROFILE),
                    getIntent().getParcelableExtra("params")));
        }
    }

    private Fragment buildScreen(int screen, Parcelable params) {
        switch (screen) {
            case 2:
                CodeFragment codeFragment = new CodeFragment();
                // The cast needs params to be a Bundle for screen 2; any other Parcelable throws
                // ClassCastException.
                codeFragment.setArguments((Bundle) params);
                return codeFragment;
            case 4:
                return QuickPayReceiptFragment.newInstance(false);
            case 16:
                return ObjectBuilder.buildEditAccountFragment((UserDetails) params);
            case SCREEN_LOCATIONS:
                return BusinessListPagerFragment.newInstance();
            // Any unlisted number, including SCREEN_PROFILE (17) and a missing extra, falls
            // through to the user details fragment.
            default:
                return ObjectBuilder.buildUserDetailsFragment();
        }
    }

    @Override
    public int getOrderId() {
        return Pref.getPrefInt(Pref.ORDER_ID);
    }
}
