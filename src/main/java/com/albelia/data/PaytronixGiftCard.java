/*
 * Wraps a JSON gift-card record, giving the masked number, balance and enroll date as strings and
 * reading points from the first entry of a points array. Parceling writes the JSON text, and the
 * Parcel constructor parses it back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaytronixGiftCard extends MCObject implements Parcelable
{
    public PaytronixGiftCard(JSONObject data)
    {
        super(data);
    }

    public String getId()
    {
        // The ID is the masked card number, not a numeric key.
        return getString("masked_number");
    }

    public String getAmount()
    {
        return getString("card_balance");
    }

    public String getPoints()
    {
        JSONObject jsonResponse = getJSON();
        String points = "";

        // Reads only the first array element; a missing or empty array, or a first element that is
        // not an object, gives an empty string, and optString also returns an empty string when
        // that element has no points.
        JSONArray jsonArray = jsonResponse.optJSONArray("points");
        if(jsonArray != null && jsonArray.length() > 0)
        {
            JSONObject jsonObject = jsonArray.optJSONObject(0);
            if(jsonObject != null)
            {
                points = jsonObject.optString("points");
            }
        }
        return points;
    }

    public String getDate()
    {
        return getString("enroll_date");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<PaytronixGiftCard> CREATOR = new Parcelable.Creator<PaytronixGiftCard>()
    {

        @Override
        public PaytronixGiftCard createFromParcel(Parcel source)
        {
            PaytronixGiftCard card = null;
            try
            {
                card = new PaytronixGiftCard(source);
            }
            catch (JSONException e)
            {
            }
            return card;
        }

        @Override
        public PaytronixGiftCard[] newArray(int size)
        {
            return new PaytronixGiftCard[size];
        }
    };

    protected PaytronixGiftCard(Parcel in) throws JSONException
    {
        this(new JSONObject(in.readString()));
    }
}
