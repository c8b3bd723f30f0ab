package com.albelia;

import android.util.Log;

/**
 * Debug logging. Writes only when Constants.SHOW_LOGS is set (the build's DEBUG flag), so a release
 * build logs nothing.
 */
public class Logger {

    private static final String TAG = "MCApp";

    public static void l(String msg) {
        if (Constants.SHOW_LOGS) {
            Log.d(TAG, String.valueOf(msg));
        }
    }

    public static void l(Throwable e) {
        if (Constants.SHOW_LOGS) {
            Log.e(TAG, String.valueOf(e), e);
        }
    }

    /**
     * True when the object is null; the null case is logged.
     */
    public static boolean isNull(Object obj) {
        if (obj == null) {
            l("null object");
            return true;
        }
        return false;
    }
}
