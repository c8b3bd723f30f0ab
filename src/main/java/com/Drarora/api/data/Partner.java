/*
 * Wraps the partner response JSON and exposes four text and link pairs: powered, collaboration,
 * chanbeer and rights. It parcels as the JSON string and is rebuilt by parsing it. CREATOR yields
 * null for text that doesn't parse.
 */
package com.Drarora.api.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.data.MCObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Partner extends MCObject implements Parcelable {

	public Partner(JSONObject json) {
		super(json);
	}

	/**
	 * Each getter reads one snake_case key directly. A text and its url are separate fields, so
	 * this class doesn't require either to be present with the other.
	 */
	public String getPoweredText() {
		return getString("powered_text");
	}

	public String getPoweredUrl() {
		return getString("powered_url");
	}

	public String getCollaborationText() {
		return getString("collaboration_text");
	}

	public String getCollaborationUrl() {
		return getString("collaboration_url");
	}

	public String getChanbeerText() {
		return getString("chanbeer_text");
	}

	public String getChanbeerUrl() {
		return getString("chanbeer_url");
	}

	public String getRightsText() {
		return getString("rights_text");
	}

	public String getRightsUrl() {
		return getString("rights_url");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}

	public static final Parcelable.Creator<Partner> CREATOR = new Creator<Partner>() {

		@Override
		public Partner[] newArray(int size) {
			return new Partner[size];
		}

		@Override
		public Partner createFromParcel(Parcel p) {
			Partner ret = null;
			try {
				ret = new Partner(p);
			} catch (JSONException e) {
			}
			return ret;
		}
	};

	protected Partner(Parcel p) throws JSONException {
		this(new JSONObject(p.readString()));
	}
}
