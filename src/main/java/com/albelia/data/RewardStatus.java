/*
 * Wraps a JSON reward-status record: the image path gets the IMAGE_URL prefix when present, and
 * use counts stored as strings are parsed to int on read. It parcels as its JSON text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardStatus extends MCObject implements Parcelable{

    public RewardStatus(JSONObject data) {
        super(data);
    }

    public int getId() {
        return getInt("ID");
    }

    public String getImage() {
        String result = getString("Image");
        // A null or empty Image passes through without the prefix.
        if (!TextUtils.isEmpty(result)) {
            result = APIMethod.IMAGE_URL + result;
        }
        return result;
    }

    public String getName() {
        return getString("Name");
    }

    public int getAllowedUses() {
        // Integer.parseInt throws on a null or non-numeric value, so a missing or malformed count
        // fails here instead of returning zero.
        return Integer.parseInt(getString("AllowedUses"));
    }

    public int getPastUses() {
        return Integer.parseInt(getString("PastUses"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<RewardStatus> CREATOR = new Parcelable.Creator<RewardStatus>() {
        @Override
        public RewardStatus createFromParcel(Parcel source) {
            // If the parceled text does not parse, the exception is swallowed and null is
            // returned.
            RewardStatus rewardStatus = null;
            try {
                rewardStatus = new RewardStatus(source);
            } catch (JSONException ignored) {
            }
            return rewardStatus;
        }

        @Override
        public RewardStatus[] newArray(int size) {
            return new RewardStatus[size];
        }
    };

    protected RewardStatus(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
