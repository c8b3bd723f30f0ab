/*
 * Posts no parameters and reads the reply's "Count" into getCount() once call() has run.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The number of rewards the user can use now.
 */
public class GetTotalBenfit extends APIPostMethod {

    private int mCount;

    public GetTotalBenfit(Context context) {
        super(context);
    }

    public int getCount() {
        return mCount;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetTotalBenfit";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // A missing or non-numeric "Count", as in an error reply, gives 0, so 0 alone does not
        // tell a failure from no rewards; check getErrorCode() as well.
        mCount = getInt(json, "Count");
        return true;
    }
}
