/*
 * Requests benefit statistics for the configured chain and converts the "Benefits" array into
 * BenefitStats objects.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.BenefitStats;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBenefitStats extends APIPostMethod {

    /**
     * Stays null until parse runs, and each parse replaces it with a fresh list.
     */
    private ArrayList<BenefitStats> benefits;

    public GetBenefitStats(Context context) {
        super(context);

        addParams("Chain_ID", Integer.toString(Constants.CHAIN_ID));
    }

    public ArrayList<BenefitStats> getResult() {
        return benefits;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/benefitStats";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        benefits = new ArrayList<BenefitStats>();
        // A missing "Benefits" key throws JSONException here, leaving the freshly created empty
        // list as the result.
        JSONArray list = json.getJSONArray("Benefits");
        for (int i = 0; i < list.length(); i++) {
            try {
                BenefitStats stats = new BenefitStats(list.getJSONObject(i));
                benefits.add(stats);
            } catch (Exception e) {
                Logger.l(e);
            }
        }
        return true;
    }

}
