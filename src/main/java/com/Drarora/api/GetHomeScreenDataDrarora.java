/*
 * Posts the chain ID to the GetHomeScreenDataDrarora endpoint and reads back two benefit objects,
 * enlightenment and reward, plus a total benefit count. The getters return null and zero until
 * parse has stored the response.
 */
package com.Drarora.api;

import android.content.Context;

import com.Drarora.api.data.DraroraHomeBenefit;
import com.albelia.Constants;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class GetHomeScreenDataDrarora extends APIPostMethod {
	private DraroraHomeBenefit mRewards;
	private DraroraHomeBenefit mEnlightenment;
	private int mTotalBenefits;

	public GetHomeScreenDataDrarora(Context c) {
		super(c);
		// The chain ID goes as a string parameter on every request this class builds.
		addParams("ChainID", String.valueOf(Constants.CHAIN_ID));
	}

	public DraroraHomeBenefit getEnlightenment() {
		return mEnlightenment;
	}

	public DraroraHomeBenefit getRewards() {
		return mRewards;
	}

	public int getTotalBenefits() {
		return mTotalBenefits;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/GetHomeScreenDataDrarora";
	}

	@Override
	protected boolean parse(JSONObject resultObject) throws JSONException {
		// optJSONObject yields null for a missing key, so a benefit's constructor may be passed
		// null instead of the lookup throwing. optInt gives 0 when total_benefits is absent.
		mEnlightenment = new DraroraHomeBenefit(resultObject.optJSONObject("enlightenment"));
		mRewards = new DraroraHomeBenefit(resultObject.optJSONObject("reward"));
		mTotalBenefits = resultObject.optInt("total_benefits");
		return false;
	}

}
