/*
 * Holds one home-screen benefit's JSON and reads its next step, text and name fields. It
 * round-trips through a Parcel as the JSON text: writeToParcel stores the string and the protected
 * constructor parses it. The creator swallows a JSONException and yields null.
 */
package com.Drarora.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.data.MCObject;

import org.json.JSONException;
import org.json.JSONObject;

public class DraroraHomeBenefit extends MCObject implements Parcelable {

	public DraroraHomeBenefit(JSONObject json) {
		super(json);
	}

	/**
	 * Keys are case-sensitive here: "Name" is capitalised while next_step and text are lower-case.
	 * next_step is read as an int.
	 */
	public int getNextStep() {
		return getInt("next_step");
	}

	public String getText() {
		return getString("text");
	}

	public String getName() {
		return getString("Name");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}

	public static final Parcelable.Creator<DraroraHomeBenefit> CREATOR = new Creator<DraroraHomeBenefit>() {

		@Override
		public DraroraHomeBenefit[] newArray(int size) {
			return new DraroraHomeBenefit[size];
		}

		@Override
		public DraroraHomeBenefit createFromParcel(Parcel p) {
			DraroraHomeBenefit ret = null;
			try {
				ret = new DraroraHomeBenefit(p);
			} catch (JSONException e) {
			}
			return ret;
		}
	};

	protected DraroraHomeBenefit(Parcel p) throws JSONException {
		this(new JSONObject(p.readString()));
	}

}
