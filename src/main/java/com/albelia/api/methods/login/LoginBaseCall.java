package com.albelia.api.methods.login;

import android.content.Context;

import com.albelia.Pref;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the login parameters its subclass adds. A successful reply starts the server session and
 * its user is stored as logged in, with the user id that QuickPayReceiptFragment reads.
 */
public class LoginBaseCall extends APIPostMethod {

    public LoginBaseCall(Context context) {
        super(context);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/login";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        if (json.getInt("ErrorCode") == 0) {
            Pref.setPrefString("mycheck_user_id", getString(json, "UserID"));
            Pref.setPrefBoolean("is_looged_in", true);
            Pref.setPrefString("email", getString(json, "Username"));
            Pref.setPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", getString(json, "Username"));
            Pref.setPrefString("first_name", getString(json, "FName"));
            Pref.setPrefString("last_name", getString(json, "LName"));
        }

        // A login is never answered from the doc cache.
        return false;
    }
}
