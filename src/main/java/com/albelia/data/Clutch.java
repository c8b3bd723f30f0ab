/*
 * Wraps one card entry from JSON, giving its card number as the card name, its color and its
 * balance. Parcelling stores the JSON as a single string, and the creator parses it back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Clutch extends MCObject implements Parcelable {

    public Clutch(JSONObject json) {
        super(json);
    }

    public String getCardName() {
        return getString("cardNumber");
    }

    public String getColor() {
        return getString("color");
    }

    public float getBalance() {
        return getFloat("balance");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    public static final Creator<Clutch> CREATOR = new Creator<Clutch>() {
        @Override
        public Clutch createFromParcel(Parcel in) {
            // Null is returned when the parcelled string is not valid JSON, since the exception is
            // swallowed.
            Clutch clutch = null;
            try {
                clutch = new Clutch(in);
            } catch (JSONException e) {
            }

            return clutch;
        }

        @Override
        public Clutch[] newArray(int size) {
            return new Clutch[size];
        }
    };

    protected Clutch(Parcel in) throws JSONException {
        // Goes straight to the parent constructor with the parsed JSON.
        super(new JSONObject(in.readString()));
    }
}
