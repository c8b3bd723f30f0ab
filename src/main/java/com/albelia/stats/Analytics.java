// Stand-in for the analytics service (a Mixpanel-style tracker), which is not served here. It only
// logs the events it is given under the tag "Analytics"; nothing is sent anywhere.
package com.albelia.stats;

import android.content.Context;
import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";

    public Analytics(Context context) {
        log("Init for " + context.getPackageName());
    }

    public static void sendOpenApp(String firstTime) {
        log("Open app, first time: " + firstTime);
    }

    public static void sendEvent(String event) {
        log(event);
    }

    public static void sendGotCodeEvent(boolean quickPaySupported, boolean isPickup) {
        log("Got code, quick pay: " + quickPaySupported + ", pickup: " + isPickup);
    }

    public static void sendProfilePropertiesOpenTablePickup() {
        log("Profile property: open table pickup");
    }

    public static void sendProfilePropertiesOpenTableNormal() {
        log("Profile property: open table normal");
    }

    public static void sendProfilePropertiesRedeemedReward(boolean redeemed) {
        log("Profile property: redeemed reward " + redeemed);
    }

    public static void initMixPanelNotification(int id, String firstName, String lastName, String email) {
        log("Init notifications for user " + id + ": " + firstName + " " + lastName + ", " + email);
    }

    private static void log(String msg) {
        Log.i(TAG, msg);
    }
}
