/*
 * Posts a BenefitID; the answer is carried only by the error code and return string that
 * APIMethod.call() sets.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error code 0 means the user can use the benefit now.
 */
public class IsBenefitMatchConditionsQuick extends APIPostMethod {

    public IsBenefitMatchConditionsQuick(Context context, String benefitId) {
        super(context);

        addParams("BenefitID", benefitId);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/IsBenefitMatchConditionsQuick";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // Returning true caches a successful reply, so when offline the last success for this
        // benefit is replayed and isCachedResponse() is true.
        return true;
    }
}
