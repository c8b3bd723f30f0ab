package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a reward on the user's table at a business, to be used when the table closes.
 */
public class RegisterBenefit extends APIPostMethod {

    public RegisterBenefit(Context context, String rewardId, String bizId) {
        super(context);

        addParams("RewardID", rewardId);
        addParams("BID", bizId);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/RegisterBenefit";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return false;
    }
}
