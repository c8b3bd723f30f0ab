package com.albelia.api.methods.user;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.UserDetails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the profile. A new e-mail or PIN is sent only when given, and then needs the current PIN
 * (userPassword). The PIN field's placeholder text (R.string.new_pin) means the PIN is unchanged.
 */
public class SetUserDetails extends APIPostMethod {

    /**
     * cpf is null at the one caller and is not sent.
     */
    public SetUserDetails(Context context, UserDetails ud, String newEmail, String newPassword, String userPassword, String cpf) {
        super(context);

        addParams("FName", ud.getFirstName());
        addParams("LName", ud.getLastName());
        addParams("BOD", ud.getDateOfBirth());
        addParams("Phone", ud.getPhone());
        addParams("Subscribed", ud.isSubscribed() ? "1" : "0");
        if (!TextUtils.isEmpty(newEmail)) {
            addParams("NewEmail", newEmail);
        }
        if (!TextUtils.isEmpty(newPassword) && !newPassword.equals(context.getString(R.string.new_pin))) {
            addParams("NewPass", newPassword);
        }
        if (userPassword != null) {
            addParams("Pass", userPassword);
        }
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/SetUserDetails";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return false;
    }
}
