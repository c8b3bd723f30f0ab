package com.albelia.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ViewUtils {

    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The same conversion as dpToPixels. */
    public static int dipToPixels(Context context, int dip) {
        return dpToPixels(context, dip);
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The id resource with this name, or 0 when there is none.
     */
    public static int getIdByName(Context context, String idName) {
        return context.getResources().getIdentifier(idName, "id", context.getPackageName());
    }

    public static void hideKeyboard(View view) {
        KeyboardUtils.hideKeyboard(view);
    }

    public static void showKeyboard(View view) {
        KeyboardUtils.showKeyboard(view);
    }
}
