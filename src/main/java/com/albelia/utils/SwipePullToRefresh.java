/*
 * A single static helper that colours a SwipeRefreshLayout's progress spinner from a colour
 * resource read through the given activity.
 */
package com.albelia.utils;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;

import com.albelia.R;

public class SwipePullToRefresh {

    /**
     * Gives the pull-to-refresh spinner the app's text colour.
     */
    public static void customizePullToRefresh(Activity activity, SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeColors(activity.getResources().getColor(R.color.main_text_color));
    }
}
