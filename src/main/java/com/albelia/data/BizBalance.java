/*
 * Holds one business balance entry from JSON, giving its name from the "Biz" key and its amount as
 * text. Parcelling writes the JSON as a single string, and the creator parses it back.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class BizBalance extends MCObject implements Parcelable {

	public BizBalance(JSONObject json) {
		super(json);
	}

	public String getName() {
		return getString("Biz");
	}

    public String getAmount() {
        return getString("Amount");
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}

	public static final Creator<BizBalance> CREATOR = new Creator<BizBalance>() {
		@Override
		public BizBalance createFromParcel(Parcel in) {
			// Stays null when the string cannot be parsed, because the JSONException is ignored.
			BizBalance balance = null;
			try {
				balance = new BizBalance(in);
			} catch (JSONException e) {
			}

			return balance;
		}

		@Override
		public BizBalance[] newArray(int size) {
			return new BizBalance[size];
		}
	};

	protected BizBalance(Parcel in) throws JSONException {
		this(new JSONObject(in.readString()));
	}

}
