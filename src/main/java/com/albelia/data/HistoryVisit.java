/*
 * Wraps one visit-count entry from JSON, giving the category and its number of visits. Parcelling
 * writes the JSON as one string, and the creator parses it back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryVisit extends MCObject implements Parcelable {

    public HistoryVisit(JSONObject json) {
        super(json);
    }

    public String getCategory() {
        return getString("Category");
    }

    public int getVisitCount() {
        return getInt("Visits");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    public static final Creator<HistoryVisit> CREATOR = new Creator<HistoryVisit>() {
        @Override
        public HistoryVisit createFromParcel(Parcel in) {
            // Stays null when parsing the parcelled string throws, because the JSONException is
            // swallowed.
            HistoryVisit visit = null;
            try {
                visit = new HistoryVisit(in);
            } catch (JSONException e) {
            }

            return visit;
        }

        @Override
        public HistoryVisit[] newArray(int size) {
            return new HistoryVisit[size];
        }
    };

    protected HistoryVisit(Parcel in) throws JSONException {
        // Reads the single string that writeToParcel wrote.
        this(new JSONObject(in.readString()));
    }
}
