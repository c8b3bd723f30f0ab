package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems a coupon code into the user's balance. The return string is the text to show, on
 * success too.
 */
public class AddCoupon extends APIPostMethod {

    public AddCoupon(Context context, String couponCode) {
        super(context);

        addParams("Code", couponCode);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/AddCoupon";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return false;
    }
}
