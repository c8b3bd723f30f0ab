/*
 * Posts the type and id of a payment method to UpdatePaymentMethod; parse reads nothing from the
 * reply and there is no result getter.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Makes a payment method the preferred one.
 */
public class UpdatePaymentMethod extends APIPostMethod {

    public UpdatePaymentMethod(Context context, String type, int paymentMethodId) {
        super(context);

        addParams("Type", type);
        // The id is sent as its decimal text, so 42 becomes "42".
        addParams("PaymentMethodID", String.valueOf(paymentMethodId));
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/UpdatePaymentMethod";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return false;
    }
}
