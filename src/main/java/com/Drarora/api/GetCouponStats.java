/*
 * Fetches coupon statistics from the server's couponStats endpoint and turns each object in the
 * response's "Coupons" array into a Coupon. The coupons are collected in a list that getResult
 * exposes once call has run.
 */
package com.Drarora.api;

import android.content.Context;

import com.Drarora.api.data.Coupon;
import com.albelia.Logger;
import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCouponStats extends APIGetMethod {
	/**
	 * Filled by parse and starts empty, so getResult gives an empty list rather than null when
	 * nothing was parsed.
	 */
	private ArrayList<Coupon> mCoupons = new ArrayList<Coupon>();

	public GetCouponStats(Context c) {
		super(c);
	}

	public ArrayList<Coupon> getResult() {
		return mCoupons;
	}

	@Override
	protected String getURL() {
		return APIMethod.getRelevantServerURL() + "/couponStats";
	}

	@Override
	protected boolean parse(JSONObject resultObject) throws JSONException {
		// getJSONArray throws when "Coupons" is missing. Entries that aren't objects come back
		// null from optJSONObject and are skipped. A Coupon that fails to build is logged and
		// dropped, and the loop goes on to the next entry.
		JSONArray coupons = resultObject.getJSONArray("Coupons");
		for (int i = 0; i < coupons.length(); i++) {
			JSONObject curr = coupons.optJSONObject(i);
			if (curr != null) {
				try {
					mCoupons.add(new Coupon(curr));
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		}
		return true;
	}

}
