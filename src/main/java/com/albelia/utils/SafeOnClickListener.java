package com.albelia.utils;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores repeat taps: a tap within MIN_CLICK_INTERVAL ms of the last
 * handled one does nothing. Subclasses do their work in handleOnClick.
 */
public abstract class SafeOnClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        handleOnClick(v);
    }

    public abstract void handleOnClick(View v);
}
