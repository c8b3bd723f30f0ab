package com.albelia.ui;

import android.os.Bundle;

import com.albelia.ObjectBuilder;

/**
 * The rewards list, with the reward details and the account balance pushed over it.
 */
public class RewardListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            showFragment(ObjectBuilder.buildRewardListFragment());
        }
    }
}
