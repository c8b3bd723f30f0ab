package com.albelia.api.methods.app;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.AppStrings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app strings, in the format of the asset app_strings.json next to the reply envelope. The
 * result is null when the call failed.
 */
public class GetAppStrings extends APIPostMethod {

    private AppStrings mAppStrings;

    public GetAppStrings(Context context) {
        super(context);
    }

    public AppStrings getResult() {
        return mAppStrings;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetAppStrings";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        if (json.getInt("ErrorCode") == 0) {
            JSONObject strings = new JSONObject(json.toString());
            strings.remove("ErrorCode");
            strings.remove("ReturnString");
            mAppStrings = new AppStrings(strings);
        }
        return true;
    }
}
