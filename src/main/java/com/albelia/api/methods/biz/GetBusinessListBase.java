/*
 * Builds a POST request to the "/getPlaces" endpoint and turns the "List" array of the reply into
 * Business objects. The coordinate constructors chain down to the context-only one, which adds the
 * optional ChainID and AppLimit parameters and creates the result list, so every variant carries
 * those. Parsing hands each array entry to parseBusiness and then to addBusiness, two protected
 * hooks that subclasses can override to change how entries are built or kept.
 */
package com.albelia.api.methods.biz;

import android.content.Context;
import android.text.TextUtils;

import com.albelia.Constants;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.Business;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBusinessListBase extends APIPostMethod {

    private ArrayList<Business> mBusinesses;

    public GetBusinessListBase(Context context, float lat, float lng) {
        this(context);

        // Floats become text through String.valueOf, so 51.5f is sent as "51.5".
        addParams("Lat", String.valueOf(lat));
        addParams("Lon", String.valueOf(lng));
    }

    public GetBusinessListBase(Context context, float lat, float lng, int radius) {
        this(context, lat, lng);

        addParams("Radius", String.valueOf(radius));
    }

    public GetBusinessListBase(Context context) {
        super(context);
        if (context.getResources().getBoolean(R.bool.should_add_chain_id)) {
            addParams("ChainID", String.valueOf(Constants.CHAIN_ID));
        }

        String appLimit = context.getResources().getString(R.string.app_limit_biz_list);
        if (!TextUtils.isEmpty(appLimit)) {
            addParams("AppLimit", appLimit);
        }

        // Created once here, so each call of parse appends to this same list.
        mBusinesses = new ArrayList<Business>();
    }

    public ArrayList<Business> getResult() {
        return mBusinesses;
    }

    protected void addBusiness(Business b) {
        mBusinesses.add(b);
    }

    protected Business parseBusiness(JSONObject obj) throws JSONException {
        return new Business(obj);
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/getPlaces";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getJSONArray throws JSONException when "List" is absent, so the whole parse fails rather
        // than returning an empty result.
        JSONArray list = json.getJSONArray("List");
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            addBusiness(parseBusiness(obj));
        }

        return true;
    }

}
