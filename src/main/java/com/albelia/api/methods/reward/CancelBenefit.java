/*
 * Posts a reward id and a business id. The outcome is only the error code and return string that
 * APIMethod.call() sets.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes back a reward registered on the user's table at a business.
 */
public class CancelBenefit extends APIPostMethod {

    public CancelBenefit(Context context, String rewardId, String bizId) {
        super(context);

        addParams("RewardID", rewardId);
        addParams("BID", bizId);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/CancelBenefit";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // Returning false stores no reply in the doc cache, so an offline call finds nothing there
        // and fails instead of replaying an old success.
        return false;
    }
}
