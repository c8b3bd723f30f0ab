package com.albelia.ui;

import android.content.Intent;
import android.os.Bundle;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;

/**
 * Launcher. A logged-in user goes on to the home screen; anyone else gets the sign-in screen.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Pref.getPrefBoolean(Pref.IS_LOOGED_IN)) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        } else if (savedInstanceState == null) {
            showFragment(ObjectBuilder.buildSignInFragment());
        }
    }
}
