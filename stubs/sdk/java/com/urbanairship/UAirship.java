// Stand-in for com.urbanairship.UAirship of the Urban Airship push SDK (not served by any
// registry). takeOff makes the shared instance and calls the callback back at once; no push
// service is contacted.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sShared;

    private final PushManager mPushManager = new PushManager();

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        sShared = new UAirship();
        if (callback != null) {
            callback.onAirshipReady(sShared);
        }
    }

    /** The instance made by takeOff, or null before it. */
    public static UAirship shared() {
        return sShared;
    }

    public PushManager getPushManager() {
        return mPushManager;
    }
}
