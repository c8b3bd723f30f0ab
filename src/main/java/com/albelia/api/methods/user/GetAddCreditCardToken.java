/*
 * Posts no parameters and copies eleven string fields of the reply into getters, which the caller
 * passes on to AddCreditCard after call(). Each field is read through getString, so a key that is
 * missing or JSON null reads as null rather than failing the call.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens an add-card session: a one-time token and the values AddCreditCard sends back with the
 * card. An empty Kount URL means no Kount data collection.
 */
public class GetAddCreditCardToken extends APIPostMethod {

    /**
     * The one-time token that AddCreditCard sends as Token.
     */
    private String mToken;
    /**
     * These values go back to the server unchanged as AddCreditCard's Callback, ProcessorId,
     * VendorId, TransactionId and ClientRef parameters.
     */
    private String mCallback;
    private String mProcessorId;
    private String mVendorId;
    private String mTransactionId;
    private String mClientRef;
    /**
     * Null when the reply lacks the key, which is different from the empty value the class comment
     * describes.
     */
    private String mKountUrl;
    private String mKountMerchantId;
    /**
     * Passed to the longer AddCreditCard constructor together with the merchant id, email and
     * name.
     */
    private String mKountSessionId;
    private String mUserEmail;
    private String mUserName;

    public GetAddCreditCardToken(Context context) {
        super(context);
    }

    public String getToken() {
        return mToken;
    }

    public String getCallback() {
        return mCallback;
    }

    public String getProcessorId() {
        return mProcessorId;
    }

    public String getVendorId() {
        return mVendorId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getClientRef() {
        return mClientRef;
    }

    public String getKountUrl() {
        return mKountUrl;
    }

    public String getKountMerchantId() {
        return mKountMerchantId;
    }

    public String getKountSessionId() {
        return mKountSessionId;
    }

    public String getUserEmail() {
        return mUserEmail;
    }

    public String getUserName() {
        return mUserName;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetAddCreditCardToken";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // These fields are read whatever the error code, so an error reply without these keys
        // leaves every field null.
        mToken = getString(json, "Token");
        mCallback = getString(json, "Callback");
        mProcessorId = getString(json, "ProcessorId");
        mVendorId = getString(json, "VendorId");
        mTransactionId = getString(json, "TransactionId");
        mClientRef = getString(json, "ClientRef");
        mKountUrl = getString(json, "KountUrl");
        mKountMerchantId = getString(json, "KountMerchantId");
        mKountSessionId = getString(json, "KountSessionId");
        mUserEmail = getString(json, "UserEmail");
        mUserName = getString(json, "UserName");

        // A token is good for one card only, so it is never answered from the doc cache.
        return false;
    }
}
