/*
 * Requests the partner strings from GetPartnersString and wraps the whole response object in one
 * Partner. getResult reads that Partner, and it stays null until parse has run.
 */
package com.Drarora.api;

import android.content.Context;

import com.Drarora.api.data.Partner;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPartners extends APIPostMethod {
	private Partner mPartner;

	public GetPartners(Context c) {
		super(c);
	}

	public Partner getResult() {
		return mPartner;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/GetPartnersString";
	}

	@Override
	protected boolean parse(JSONObject resultObject) throws JSONException {
		mPartner = new Partner(resultObject);
		return true;
	}

}
