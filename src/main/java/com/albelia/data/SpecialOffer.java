/*
 * Wraps a JSON special-offer record with typed read-only getters, and the TYPE_ constants are the
 * codes that getType() can be compared with. It moves through a Parcel as its JSON text and is
 * rebuilt by the JSON constructor; text that does not parse makes the creator return null.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialOffer extends MCObject implements Parcelable {

    /**
     * Same values as the matching Reward type constants.
     */
    static public final int TYPE_OVERALL = 1;
    static public final int TYPE_NIKOV = 2;

    public SpecialOffer(JSONObject data) {
        super(data);
    }

    public int getId() {
        return getInt("ID");
    }

    public String getName(){
        return getString("Name");
    }

    public String getLogo(){
        return getString("Logo");
    }

    public int getType(){
        return getInt("Type");
    }

    public int getQuantity(){
        return getInt("Quantity");
    }

    public int getCount(){
        return getInt("Count");
    }

    /**
     * Reads IsVip through the base boolean getter, so its missing-key behaviour is the base
     * class's.
     */
    public boolean isVip() { return getBoolean("IsVip"); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<SpecialOffer> CREATOR = new Parcelable.Creator<SpecialOffer>() {
        @Override
        public SpecialOffer createFromParcel(Parcel source) {
            // Starts as null so that a swallowed JSONException leaves null as the result.
            SpecialOffer specialOffer = null;
            try {
                specialOffer = new SpecialOffer(source);
            } catch (JSONException ignored) {
            }
            return specialOffer;
        }

        @Override
        public SpecialOffer[] newArray(int size) {
            return new SpecialOffer[size];
        }
    };

    protected SpecialOffer(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
