/*
 * Shows the home fragment once, on first creation; after recreation the restored fragment is kept
 * rather than added again.
 */
package com.albelia.ui;

import android.os.Bundle;

import com.albelia.ObjectBuilder;

/**
 * The home screen.
 */
public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showFragment(ObjectBuilder.buildHomeFragment(null, null));
        }
    }
}
