/*
 * Wraps a JSON reward record with typed getters and turns the relative Image path into a full URL
 * using the REWARD_URL prefix. Type and redeemed state are written back into the JSON, so a
 * parceled copy keeps them. Several counts are stored as strings and are parsed to int on each
 * read.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.api.APIMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class Reward extends MCObject implements Parcelable {
    /**
     * Type codes to compare with getType() and to pass to setType().
     */
    static public final int TYPE_OVERALL = 1;
    static public final int TYPE_NIKOV = 2;

    public Reward(JSONObject data) {
        super(data);
    }

    public int getId() {
        return getInt("ID");
    }

    public String getTitle() {
        return getString("DisplayTitle");
    }

    public String getSubtitle() {
        return getString("Subtitle");
    }

    public String getImage() {
        String result = getString("Image");
        // Only a non-empty path gets the prefix; a null or empty Image is returned as it is.
        if (!TextUtils.isEmpty(result)) {
            result = APIMethod.REWARD_URL + result;
        }
        return result;
    }

    public int getType() {
        return getInt("Type");
    }

    public void setType(int type) {
        setInt("Type", type);
    }

    public boolean isAuto() {
        // True only when IsAuto is exactly 1.
        return 1 == getInt("IsAuto");
    }

    public boolean isRedeemed() {
        return getBoolean("redeemed");
    }

    public void setRedeemed(boolean value) {
        setBoolean("redeemed", value);
    }

    public String getName(){
        return getString("Name");
    }

    public String getLogo(){
        return getString("Logo");
    }

    public String getText(){
        return getString("Text");
    }

    public int getCount(){
        return getInt("Count");
    }

    public int getQuantity(){
        // Integer.parseInt throws NumberFormatException when the stored string is null or not a
        // whole number, so this getter and the two below fail instead of defaulting.
        return Integer.parseInt(getString("Quantity"));
    }

    public int getMarksTotal(){
        return Integer.parseInt(getString("MarksTotal"));
    }

    public int getMarksCnt(){
        return Integer.parseInt(getString("MarksCnt"));
    }

    public String getDescription(){
        return getString("Description");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<Reward> CREATOR = new Parcelable.Creator<Reward>() {
        @Override
        public Reward createFromParcel(Parcel source) {
            Reward reward = null;
            try {
                reward = new Reward(source);
            } catch (JSONException ignored) {
            }
            return reward;
        }

        @Override
        public Reward[] newArray(int size) {
            return new Reward[size];
        }
    };

    protected Reward(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
