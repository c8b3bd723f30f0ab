// Stand-in for io.fabric.sdk.android.Kit of the Fabric SDK (crash reporting, not served by any
// registry): the type Fabric.with takes. It does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
