/*
 * Posts a new card with the token and values from GetAddCreditCardToken plus the card form's
 * fields; isSuccess() and getErrorMsg() read the error code and return string that
 * APIMethod.call() sets. Parameters live in an insertion-ordered map where a repeated name
 * replaces the earlier value. A card detail keyed Token or AppType therefore replaces those
 * values, while a detail keyed like a later fixed name is itself replaced by that fixed value.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a card with a token from GetAddCreditCardToken. The card details are sent under the keys
 * the card form gives them. getErrorMsg() is the server's text, on success too.
 */
public class AddCreditCard extends APIPostMethod {

    public AddCreditCard(Context context, String token, String appType, Map<String, String> creditCardDetails,
                         String callback, String processorId, String vendorId, String transactionId, String clientRef) {
        super(context);

        addParams("Token", token);
        addParams("AppType", appType);
        // Details are sent in the map's iteration order, between AppType and Callback.
        for (Map.Entry<String, String> detail : creditCardDetails.entrySet()) {
            addParams(detail.getKey(), detail.getValue());
        }
        addParams("Callback", callback);
        addParams("ProcessorId", processorId);
        addParams("VendorId", vendorId);
        addParams("TransactionId", transactionId);
        addParams("ClientRef", clientRef);
    }

    public AddCreditCard(Context context, String token, String appType, Map<String, String> creditCardDetails,
                         String callback, String processorId, String vendorId, String transactionId, String clientRef,
                         String kountSessionId, String kountMerchantId, String userEmail, String userName) {
        // Builds the base parameters first, then adds the Kount session and merchant ids and the
        // user's email and name after ClientRef.
        this(context, token, appType, creditCardDetails, callback, processorId, vendorId, transactionId, clientRef);

        addParams("KountSessionId", kountSessionId);
        addParams("KountMerchantId", kountMerchantId);
        addParams("UserEmail", userEmail);
        addParams("UserName", userName);
    }

    public boolean isSuccess() {
        return getErrorCode() == 0;
    }

    public String getErrorMsg() {
        return getReturnString();
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/AddCreditCard";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // Returning false keeps card replies out of the doc cache, so an offline retry finds no
        // stored success.
        return false;
    }
}
