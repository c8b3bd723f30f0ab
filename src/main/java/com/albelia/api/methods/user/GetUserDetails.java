package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile; error code 0 means the session is logged in. The result is null
 * when the call failed.
 */
public class GetUserDetails extends APIPostMethod {

    private UserDetails mUserDetails;

    public GetUserDetails(Context context) {
        super(context);
    }

    public UserDetails getResult() {
        return mUserDetails;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetUserDetails";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        if (json.getInt("ErrorCode") == 0) {
            mUserDetails = new UserDetails(json);
        }
        return true;
    }
}
