// Stand-in for com.urbanairship.AirshipConfigOptions of the Urban Airship push SDK (not served by
// any registry): the options handed to UAirship.takeOff.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public String gcmSender;
    public boolean inProduction;

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
