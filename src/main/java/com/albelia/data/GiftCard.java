/*
 * Wraps one gift card entry from JSON, with getters for its id, sums, benefit, expiry, texts and
 * image. Parcelling writes the JSON as one string, and the creator parses it back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCard extends MCObject implements Parcelable {

	public GiftCard(JSONObject json) {
		super(json);
	}

    /**
     * The id is read as text, unlike the integer id read by Business.
     */
    public String getId() { return getString("ID"); }
    public int getSum() { return getInt("Sum"); }
    public int getBenefit() {
        return getInt("Benefit");
    }
    public int getExpire() { return getInt("Expire"); }
    public int getExpireDays() { return getInt("ExpireDays"); }
    public String getTitle() { return getString("Title"); }
    public String getSubtitle() { return getString("Subtitle"); }
    public String getImage() { return getString("Image"); }
    /**
     * These keys contain a space and are read exactly as written.
     */
    public int getCardSum() { return getInt("Card sum"); }
    public int getCardBenefit() { return getInt("Card benefit"); }

	@Override
	public int describeContents() {
		return 0;
	}

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    public static final Creator<GiftCard> CREATOR = new Creator<GiftCard>() {
        @Override
        public GiftCard createFromParcel(Parcel in) {
            // Left null if the parcelled string fails to parse as JSON.
            GiftCard card = null;
            try {
                card = new GiftCard(in);
            } catch (JSONException e) {
            }

            return card;
        }

        @Override
        public GiftCard[] newArray(int size) {
            return new GiftCard[size];
        }
    };

    protected GiftCard(Parcel in) throws JSONException {
        // Reads back the single string written by writeToParcel.
        this(new JSONObject(in.readString()));
    }
}
