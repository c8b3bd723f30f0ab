/*
 * A FrameLayout with the three usual constructors, so it can be created in code or inflated from
 * XML with or without a default style, plus a setNikovim entry point.
 */
package com.albelia.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class HomeWidgetView extends FrameLayout {
    public HomeWidgetView(Context context) {
        super(context);
    }

    public HomeWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setNikovim(int neediVisitsToGoToNextLevel, int totalNikoovim) {
        
    }
}
