/*
 * Builds the POST request to "/register", sending name, username and birth date unconditionally
 * and the phone only when non-empty. When no password is given, the request asks for automatic
 * registration with AutoReg set to "1". The push channel id from the Urban Airship SDK is attached
 * as dToken when one is available.
 */
package com.albelia.api.methods.login;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.urbanairship.UAirship;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends APIPostMethod {

    public Register(Context context, String firstName, String lastName, String username, String pass, String birthday, String phone) {
        super(context);
        setCacheable(false);

        addParams("FName", firstName);
        addParams("LName", lastName);
        addParams("Username", username);
        addParams("DOB", birthday);
        if (!TextUtils.isEmpty(phone)) {
            addParams("Phone", phone);
        }
        // Exactly one of AutoReg or Pass is sent.
        if (TextUtils.isEmpty(pass)) {
            addParams("AutoReg", "1");
        } else {
            addParams("Pass", pass);
        }

        addParams("Locale", "en_GB");

        String channelId = UAirship.shared().getPushManager().getChannelId();
        if (!TextUtils.isEmpty(channelId)) {
            addParams("dToken", channelId);
        }
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/register";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return false;
    }

}
