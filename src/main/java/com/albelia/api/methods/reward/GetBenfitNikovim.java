/*
 * Asks for one benefit's progress by BenefitID and wraps the reply's "Benefit" object in a
 * SpecialOffer, which getBenefitNikovim() returns once call() has run.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.SpecialOffer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's progress on one benefit: "Benefit" holds its Count, Quantity and IsVip.
 */
public class GetBenfitNikovim extends APIPostMethod {

    private SpecialOffer mBenefitNikovim;

    public GetBenfitNikovim(Context context, String benefitId) {
        super(context);

        addParams("BenefitID", benefitId);
    }

    public SpecialOffer getBenefitNikovim() {
        return mBenefitNikovim;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetBenfitNikovim";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // optJSONObject gives null when "Benefit" is missing or is not an object, so the result
        // then stays null whatever the error code.
        JSONObject benefit = json.optJSONObject("Benefit");
        if (benefit != null) {
            mBenefitNikovim = new SpecialOffer(benefit);
        }
        // Returning true lets a successful reply be kept for offline answers.
        return true;
    }
}
