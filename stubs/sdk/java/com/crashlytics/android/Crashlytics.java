// Stand-in for com.crashlytics.android.Crashlytics (crash reporting, not served by any registry):
// the Kit given to Fabric.with. It reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
