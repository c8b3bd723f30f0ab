/*
 * Wraps a JSON place record, keeping the whole record in the base object and pulling out the
 * nested geometry.location object once at construction for coordinate reads. It crosses a Parcel
 * as one JSON string and is rebuilt by running the JSON constructor again.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Location extends MCObject implements Parcelable {

    private JSONObject mLocation;

    public Location(JSONObject data) {
        super(data);
        // optJSONObject gives null for a missing or non-object key, so a record without geometry
        // leaves mLocation null instead of throwing.
        JSONObject geoLocation = data.optJSONObject("geometry");
        if (geoLocation != null) {
            mLocation = geoLocation.optJSONObject("location");
        }
    }

    public String getAddress() {
        return getString("formatted_address");
    }

    public float getLat() {
        // Returns -1 when no location was parsed; if the object exists but has no lat, optDouble
        // yields NaN and the cast keeps it.
        return mLocation == null ? -1 : (float)mLocation.optDouble("lat");
    }

    public float getLng() {
        return mLocation == null ? -1 : (float)mLocation.optDouble("lng");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

        @Override
        public Location createFromParcel(Parcel source) {
            Location location = null;
            try {
                location = new Location(source);
            } catch (JSONException e) {
            }
            return location;
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    protected Location(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
