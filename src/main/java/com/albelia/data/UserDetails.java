/*
 * Parcelable profile record over the user JSON: getters read fields through MCObject's lenient
 * reads, setSubscribed writes back into that same JSON, and parcelling round-trips the JSON as one
 * string through writeToParcel and the Parcel constructor.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile, as GetUserDetails returns it and EditAccountFragment builds it: "ID" (int),
 * "FName", "LName", "Username" (the e-mail), "Phone", "BOD" (year first, "yyyy-M-d"; empty when
 * unknown) and "Subscribed" (bool).
 */
public class UserDetails extends MCObject implements Parcelable {

    public UserDetails(JSONObject json) {
        super(json);
    }

    public int getId() {
        return getInt("ID");
    }

    public String getFirstName() {
        return getString("FName");
    }

    public String getLastName() {
        return getString("LName");
    }

    public String getUsername() {
        return getString("Username");
    }

    public String getPhone() {
        return getString("Phone");
    }

    public String getDateOfBirth() {
        return getString("BOD");
    }

    public boolean isSubscribed() {
        return getBoolean("Subscribed");
    }

    public void setSubscribed(boolean subscribed) {
        // Changes the held JSON in place, so a later toString or parcel carries the new flag, and
        // SetUserDetails sends it as "1" or "0".
        setBoolean("Subscribed", subscribed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<UserDetails> CREATOR = new Parcelable.Creator<UserDetails>() {
        @Override
        public UserDetails createFromParcel(Parcel source) {
            // A string that fails to parse is dropped and null is returned instead of an object.
            UserDetails userDetails = null;
            try {
                userDetails = new UserDetails(source);
            } catch (JSONException ignored) {
            }
            return userDetails;
        }

        @Override
        public UserDetails[] newArray(int size) {
            return new UserDetails[size];
        }
    };

    protected UserDetails(Parcel in) throws JSONException {
        // Reads exactly the one string writeToParcel wrote, so the two must stay in step.
        this(new JSONObject(in.readString()));
    }
}
