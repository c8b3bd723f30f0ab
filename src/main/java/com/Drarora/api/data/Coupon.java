/*
 * Wraps one coupon's JSON with getters for its name, value and date. It parcels itself as that
 * JSON's string, which the Parcel constructor parses back. CREATOR returns null when the string
 * isn't valid JSON.
 */
package com.Drarora.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.data.MCObject;
import com.albelia.utils.StringUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Coupon extends MCObject implements Parcelable {

	public Coupon(JSONObject json) {
		super(json);
	}

	public String getName() {
		return getString("Name");
	}

	public String getValue() {
		return getString("Value");
	}

	public String getDate() {
		// The raw Date string is passed through StringUtils with the UK locale, so the displayed
		// date is not the server's text as sent.
		return StringUtils.formatDateYYYMMDD(getString("Date"), Locale.UK);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}

	public static final Parcelable.Creator<Coupon> CREATOR = new Creator<Coupon>() {

		@Override
		public Coupon[] newArray(int size) {
			return new Coupon[size];
		}

		@Override
		public Coupon createFromParcel(Parcel p) {
			// Stays null if parsing throws, since the JSONException is caught and ignored.
			Coupon ret = null;
			try {
				ret = new Coupon(p);
			} catch (JSONException e) {
			}
			return ret;
		}
	};

	protected Coupon(Parcel p) throws JSONException {
		this(new JSONObject(p.readString()));
	}
}
