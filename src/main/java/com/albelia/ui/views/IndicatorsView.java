package com.albelia.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.albelia.R;

/**
 * Page indicator dots kept in the LinearLayout R.id.indicator_dots: one image per page, the
 * selected page with selectedRes and the others with unselectedRes.
 */
public class IndicatorsView {

    /**
     * Fills dots with count dots, the first one selected.
     */
    public static void setIndicators(Context context, View root, LinearLayout dots, int count,
            int unselectedRes, int selectedRes) {
        dots.removeAllViews();
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(context);
            dot.setPadding(padding, 0, padding, 0);
            dot.setImageResource(i == 0 ? selectedRes : unselectedRes);
            dots.addView(dot);
        }
    }

    /**
     * Marks the dot at position as selected, in the indicator_dots layout found under root.
     */
    public static void onPageSelected(View root, int count, int position, int unselectedRes,
            int selectedRes) {
        LinearLayout dots = (LinearLayout) root.findViewById(R.id.indicator_dots);
        for (int i = 0; i < count && i < dots.getChildCount(); i++) {
            ((ImageView) dots.getChildAt(i)).setImageResource(i == position ? selectedRes : unselectedRes);
        }
    }
}
