/*
 * Posts to GetUserBalance and, when the reply's ErrorCode is 0, wraps the whole reply as a
 * UserBalance for getResult.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.UserBalance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's credit. The result is null when the call failed.
 */
public class GetUserBalance extends APIPostMethod {

    private UserBalance mUserBalance;

    public GetUserBalance(Context context) {
        super(context);
    }

    public UserBalance getResult() {
        return mUserBalance;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetUserBalance";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getInt throws JSONException when ErrorCode is missing or not numeric, and any nonzero
        // code leaves the result null.
        if (json.getInt("ErrorCode") == 0) {
            mUserBalance = new UserBalance(json);
        }
        return true;
    }
}
