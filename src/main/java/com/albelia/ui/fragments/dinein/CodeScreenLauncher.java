/*
 * Packs the business, code, display text, rewards and screen flags into one Bundle when it is
 * constructed. launch then starts MainActivity with "start_screen" 2 and that Bundle under
 * "params", using a slide animation. Subclasses can override getIntent to open a different
 * activity with the same extras.
 */
package com.albelia.ui.fragments.dinein;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.data.Reward;
import com.albelia.ui.MainActivity;

import java.util.ArrayList;

public class CodeScreenLauncher {
    
    /**
     * Keys under which the constructor stores each value in mParams.
     */
    public static final String PARAM_BUSINESS = "business";
    public static final String PARAM_CODE = "code";
    public static final String PARAM_TEXT = "show_text";
    public static final String PARAM_REWARDS = "rewards";
    public static final String PARAM_SHOW_CHANGE = "show_change";
    public static final String PARAM_IS_PICKUP = "is_pick_up";
    public static final String PARAM_IS_CAME_FROM_HOME = "is_came_from_home_screen";
    public static final String PARAM_IS_QUICK_PAY = "is_quick_pay";

    protected Bundle mParams;
    
    /**
     * Delegates to the full constructor with isQuickPay set to false.
     */
    public CodeScreenLauncher(Business b, String code, String showText, ArrayList<Reward> rewards, boolean showChange, boolean isPickup, boolean isCameFromHome) {
        this(b, code, showText, rewards, showChange, isPickup, isCameFromHome, false);
    }
    
    public CodeScreenLauncher(Business b, String code, String showText, ArrayList<Reward> rewards, boolean showChange, boolean isPickup, boolean isCameFromHome, boolean isQuickPay) {
        mParams = new Bundle();
        mParams.putParcelable(PARAM_BUSINESS, b);
        mParams.putString(PARAM_CODE, code);
        mParams.putString(PARAM_TEXT, showText);
        mParams.putParcelableArrayList(PARAM_REWARDS, rewards);
        mParams.putBoolean(PARAM_SHOW_CHANGE, showChange);
        mParams.putBoolean(PARAM_IS_PICKUP, isPickup);
        mParams.putBoolean(PARAM_IS_CAME_FROM_HOME, isCameFromHome);
        mParams.putBoolean(PARAM_IS_QUICK_PAY, isQuickPay);
    }
    
    public void launch(Activity activity) {
        // A null activity makes launch do nothing.
        if (activity != null) {
            Intent i = getIntent(activity);
            i.putExtra("start_screen", 2);
            i.putExtra("params", mParams);
            activity.startActivity(i);
            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        }
    }

    @NonNull
    protected Intent getIntent(Activity activity) {
        return new Intent(activity, MainActivity.class);
    }
}
