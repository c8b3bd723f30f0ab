/*
 * Sends a GET request to "/getCode" for a business id and password, optionally with display text
 * and the push channel id. From the reply it reads the customer weight, show text and pay-full
 * flag. When ErrorCode is 0 it also records the current time and the password in preferences.
 */
package com.albelia.api.methods.table;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.api.APIGetMethod;
import com.albelia.api.APIMethod;
import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

public class GetClientCode extends APIGetMethod {

    private String mShowText;
    private int mCustomerWeight;
    private boolean mIsPayFull;
    /**
     * Kept so that parse can store it after a successful reply.
     */
    private String mPassword;

    public GetClientCode(Context context, int bizId, String password, String displayText) {
        super(context);

        addParams("BID", String.valueOf(bizId));
        addParams("Pass", password);
        mPassword = password;

        if (!TextUtils.isEmpty(displayText)) {
            addParams("DisplayText", displayText);
        }

        // add Device Token
        try {
            // Any failure while fetching the channel id from the push SDK is logged, and the
            // request goes ahead without dToken.
            String channelId = UAirship.shared().getPushManager().getChannelId();
            if (!TextUtils.isEmpty(channelId)) {
                addParams("dToken", channelId);
            }
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    public int getCustomerWeight() {
        return mCustomerWeight;
    }

    public String getShowText() {
        return mShowText;
    }

    public boolean isPayFull() {
        return mIsPayFull;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/getCode";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getInt throws JSONException when ErrorCode is missing, so parse fails before any field
        // is read.
        if (json.getInt("ErrorCode") == 0) {
            Pref.setPrefLong("time_logged_in", System.currentTimeMillis());
            Pref.setPrefString("login_password", mPassword);
        }
        mCustomerWeight = getInt(json, "CustomerWeight");
        mShowText = getString(json, "ShowText");
        mIsPayFull = getBoolean(json, "PayFull");

        return true;
    }
}
