package com.albelia.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GPSUtil {

    private static Location sLastLocation;

    private static final LocationListener sListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            sLastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** New fixes come at most once a minute, and only after 100 m of movement. */
    private static final long MIN_TIME = 60000;
    private static final float MIN_DISTANCE = 100;

    /**
     * Starts with the last known fix and asks each enabled provider for new fixes as the device
     * moves, each replacing it when it comes. Runs before Pref.init, so it does not use Pref.
     * Without the location permission nothing is requested.
     */
    public static void findMyLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            String[] providers = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
            for (String provider : providers) {
                if (manager.isProviderEnabled(provider)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) {
                        sLastLocation = last;
                    }
                    manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, sListener);
                }
            }
        } catch (SecurityException e) {
        }
    }

    /** The latest fix found, or null. */
    public static Location getLastLocation() {
        return sLastLocation;
    }
}
