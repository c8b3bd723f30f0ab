/*
 * Finds the business nearest to the device and hands it, with the password given at construction,
 * to OnBusinessSearchResultListener. While the loader is attached to a window it listens on the
 * GPS and network providers, and the first fix is stored and the updates removed. doInBackground
 * gets a location through findLocation, queries GetBusinessList within Constants.DEFAULT_RADIUS
 * and takes the first result. An empty or failed search posts a "no places" message before
 * onBusinessFound is still called. A disabled GPS provider stops the search with a no-GPS message.
 */
package com.albelia.ui.fragments.dinein;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.R;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.api.methods.biz.GetBusinessListBase;
import com.albelia.data.Business;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.utils.database.DatabaseHelper;

public class NearbyBusinessLoader extends BaseLoader implements LocationListener {
    
    public interface OnBusinessSearchResultListener {
        void onBusinessFound(Business b, String code);
        void onBusinessNotFound(String errorMessage);
    }
    
    /**
     * Volatile because onLocationChanged writes these while findLocation's wait loop reads them. 0
     * and -1 mean no fix yet.
     */
    private volatile float mLat;
    private volatile float mLng;
    
    private GetBusinessListBase mMethod;
    
    private LocationManager mLocationManager;
    
    private OnBusinessSearchResultListener mOnBusinessSearchResultListener;
    
    private String mCode;
    private Business mBusiness;

    public NearbyBusinessLoader(Context context, String password) {
        super(context, false);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mCode = password;
    }
    
    public void setOnBusinessSearchResultListener(OnBusinessSearchResultListener listener) {
        mOnBusinessSearchResultListener = listener;
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Updates are requested every 1000 ms or 10 m, from each provider that is enabled.
        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
        }
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, this);
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the listener here stops location updates once the loader leaves the window,
        // even if no fix arrived.
        mLocationManager.removeUpdates(this);
    }
    
    @Override
    public void cancel() {
        super.cancel();
        if (mMethod != null) {
            mMethod.cancel();
            mMethod = null;
        }
    }
    
    @Override
    protected void doInBackground() {
        // The business request is made only when findLocation returns true, which happens when GPS
        // is enabled.
        if (findLocation() && isShowing()) {

            mMethod = new GetBusinessList(getContext(), mLat, mLng, Constants.DEFAULT_RADIUS, false);
            mMethod.call();
            
            if (isShowing()) {
                // An error code or an empty result posts the "no places" message. onBusinessFound
                // below still runs, with a null business unless a result was found.
                if(mMethod.getErrorCode() == 0) {
                    if (mMethod.getResult().isEmpty()) {
                        showNoPlacesMessage();
                    }
                } else {
                    showNoPlacesMessage();
                }

                if (mMethod != null && mMethod.getResult() != null && !mMethod.getResult().isEmpty()) {
                    mBusiness = mMethod.getResult().get(0);
                }

                if (mOnBusinessSearchResultListener != null) {
                    mOnBusinessSearchResultListener.onBusinessFound(mBusiness, mCode);
                }
            }
        }
    }
    
    @Override
    public void onLocationChanged(Location location) {
        mLng = (float) location.getLongitude();
        mLat = (float) location.getLatitude();
        // Updates stop after the first fix, so only one location is taken per attachment.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.l("onProviderDisabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.l("onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.l("onStatusChanged: " + provider + ", status=" + status);
    }

    /**
     * Uses the "NoPlaces" app string when it is not empty, otherwise the no_location_found
     * resource, and posts the listener call.
     */
    private void showNoPlacesMessage() {
        if (mOnBusinessSearchResultListener != null) {
            String errorMessage = DatabaseHelper.getInstance(getContext())
                    .getAppStringRepo().getDataByAppStringKey("NoPlaces");

            if (errorMessage.isEmpty())
                errorMessage = getContext().getString(R.string.no_location_found);

            final String finalErrorMessage = errorMessage;
            post(new Runnable() {
                @Override
                public void run() {
                    mOnBusinessSearchResultListener.onBusinessNotFound(finalErrorMessage);
                }
            });
        }
    }

    /**
     * Returns false only when the GPS provider is off; a network provider alone is not enough, and
     * the no-GPS message is sent directly rather than through post. Otherwise it waits up to 1000
     * ms in 100 ms steps for a live fix. Then it tries the last known GPS and network locations,
     * taking the first one newer than 4 * 60 * 60 * 1000 = 14,400,000 ms (four hours). Older fixes
     * are kept only as a fallback.
     */
    private boolean findLocation() {
        boolean gpsOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean result = true;
        if (!gpsOn) {
            if (mOnBusinessSearchResultListener != null) {
                mOnBusinessSearchResultListener.onBusinessNotFound(getContext().getString(R.string.no_gps_message));
            }
            result = false;
        } else {
            if (mLat == 0 || mLat == -1) {
                // wait for some time
                long startTime = System.currentTimeMillis();
                while (isShowing() && mLat <= 0 && System.currentTimeMillis() - startTime < 1000) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // we wait
                    }
                }
            }

            // Start from the default location, which is replaced by any older last-known fix found
            // below.
            float lastLat = Constants.DEFAULT_LAT_LOCATION;
            float lastLng = Constants.DEFAULT_LNG_LOCATION;
            if (mLat == 0 || mLat == -1) {
                Location loc = null;
                loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null) {
                    if (System.currentTimeMillis() - loc.getTime() < 4 * 60 * 60 * 1000) {
                        mLat = (float) loc.getLatitude();
                        mLng = (float) loc.getLongitude();
                    } else {
                        lastLat = (float) loc.getLatitude();
                        lastLng = (float) loc.getLongitude();
                    }
                }
                if (mLat == 0 || mLat == -1) {
                    loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (loc != null) {
                        if (System.currentTimeMillis() - loc.getTime() < 4 * 60 * 60 * 1000) {
                            mLat = (float) loc.getLatitude();
                            mLng = (float) loc.getLongitude();
                        } else {
                            lastLat = (float) loc.getLatitude();
                            lastLng = (float) loc.getLongitude();
                        }
                    }
                }
                // Example: no live fix, a GPS fix five hours old and no network fix leave the
                // search at that five-hour-old GPS position. With no fix at all it uses Constants'
                // default coordinates.
                if (mLat == 0 || mLat == -1) {
                    // no recent location, use the older or default one
                    Logger.l("use last location");
                    mLat = lastLat;
                    mLng = lastLng;
                }
            }
        }
        return result;
    }
    
}
