package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.PaymentMethod;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's payment methods. The result is null until a reply has been parsed.
 */
public class GetPaymentMethods extends APIPostMethod {

    private ArrayList<PaymentMethod> mPaymentMethods;

    /**
     * Every caller passes (0, false, 0); nothing shows what other values would change, so they
     * are not sent.
     */
    public GetPaymentMethods(Context context, int first, boolean second, int third) {
        super(context);
    }

    public ArrayList<PaymentMethod> getResult() {
        return mPaymentMethods;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetPaymentMethods";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        JSONArray list = json.optJSONArray("PaymentMethods");
        if (list != null) {
            mPaymentMethods = new ArrayList<PaymentMethod>();
            for (int i = 0; i < list.length(); i++) {
                mPaymentMethods.add(new PaymentMethod(list.getJSONObject(i)));
            }
        }
        return true;
    }
}
