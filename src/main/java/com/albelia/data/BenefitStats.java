/*
 * Wraps one benefit-statistics JSON entry, exposing its Date and Name fields. It is parcelled by
 * writing the whole JSON as one string and rebuilt by parsing that string back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BenefitStats extends MCObject implements Parcelable {

    public BenefitStats(JSONObject json) {
        super(json);
    }

    public String getDate() {
        return getString("Date");
    }

    public String getName() {
        return getString("Name");
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    public static final Creator<BenefitStats> CREATOR = new Creator<BenefitStats>() {
        @Override
        public BenefitStats createFromParcel(Parcel in) {
            // If the parcelled text is not valid JSON, the exception is swallowed and null is
            // returned instead of an object.
            BenefitStats stats = null;
            try {
                stats = new BenefitStats(in);
            } catch (JSONException e) {
            }

            return stats;
        }

        @Override
        public BenefitStats[] newArray(int size) {
            return new BenefitStats[size];
        }
    };

    /**
     * Reads exactly the one string that writeToParcel wrote.
     */
    protected BenefitStats(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }

}
