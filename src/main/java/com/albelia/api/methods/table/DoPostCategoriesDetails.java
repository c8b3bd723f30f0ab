/*
 * Posts a numeric business id and, when the reply's error code is 0, builds Categories from the
 * whole reply.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.Categories;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu categories of a business ("Categories" in the reply).
 */
public class DoPostCategoriesDetails extends APIPostMethod {

    private Categories mCategories;

    public DoPostCategoriesDetails(Context context, int bizId) {
        super(context);

        // The int is sent as decimal text, so 42 is sent as BID=42.
        addParams("BID", String.valueOf(bizId));
    }

    public Categories getCategories() {
        return mCategories;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/DoPostCategoriesDetails";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getInt throws when ErrorCode is missing; call() then treats the reply as failed and
        // getCategories() stays null.
        if (json.getInt("ErrorCode") == 0) {
            mCategories = new Categories(json);
        }
        return true;
    }
}
