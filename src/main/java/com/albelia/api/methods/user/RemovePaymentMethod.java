/*
 * Posts a request to RemovePaymentMethod naming the payment method by id and whether it is a
 * PayPal one; the reply is not read.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

public class RemovePaymentMethod extends APIPostMethod {

    public RemovePaymentMethod(Context context, int paymentMethodId, boolean isPayPal) {
        super(context);

        addParams("PaymentMethodID", String.valueOf(paymentMethodId));
        // The flag goes as "1" or "0", so isPayPal true sends IsPayPal=1.
        addParams("IsPayPal", isPayPal ? "1" : "0");
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/RemovePaymentMethod";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        return false;
    }
}
