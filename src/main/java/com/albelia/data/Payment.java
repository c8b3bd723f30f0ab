/*
 * Wraps a JSON payment record with getters for its ID, status and sum; the RESULT_ constants are
 * status strings that getStatus() can be compared with. It parcels as its JSON text and is rebuilt
 * through the JSON constructor.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Payment extends MCObject implements Parcelable {
    public final static String RESULT_PENDING = "Pending";
    public final static String RESULT_APPROVED = "Approved";
    public final static String RESULT_CANCELLED = "Cancelled";

    public Payment(JSONObject data) {
        super(data);
    }

    public int getId() {
        return getInt("ID");
    }

    public String getStatus(){
        return getString("Status");
    }

    public float getSum(){
        return getFloat("Sum");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<Payment> CREATOR = new Parcelable.Creator<Payment>() {

        @Override
        public Payment createFromParcel(Parcel source) {
            // Starts as null so that a JSONException from the Parcel constructor, which is
            // swallowed, leaves null as the result.
            Payment payment = null;
            try {
                payment = new Payment(source);
            } catch (JSONException e) {
            }
            return payment;
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };

    protected Payment(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
