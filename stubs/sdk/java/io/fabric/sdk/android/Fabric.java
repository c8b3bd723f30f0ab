// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (crash reporting, not served by any
// registry). with() starts nothing: no crash reports are sent.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
