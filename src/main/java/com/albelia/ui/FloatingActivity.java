package com.albelia.ui;

import android.os.Bundle;

import com.albelia.ObjectBuilder;
import com.albelia.data.Business;

/**
 * A screen over the current one, started for a result. "code" 2 is the confirmation after the
 * table is closed ("params" holds the business under "biz"); its OK returns RESULT_OK.
 */
public class FloatingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getIntent().getIntExtra("code", 0) == 2) {
            Business biz = getIntent().getBundleExtra("params").getParcelable("biz");
            showFragment(ObjectBuilder.buildConfirmationFragment(null, biz, null, false));
        }
    }
}
