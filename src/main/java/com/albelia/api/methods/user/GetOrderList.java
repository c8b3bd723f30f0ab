/*
 * Posts to the server's GetOrderList endpoint and builds one HistoryOrder per element of the
 * reply's "List" array, kept in reply order for getResult.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.HistoryOrder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's closed orders, newest first. The result is null until a reply has been parsed.
 */
public class GetOrderList extends APIPostMethod {

    private ArrayList<HistoryOrder> mOrders;

    public GetOrderList(Context context) {
        super(context);
    }

    public ArrayList<HistoryOrder> getResult() {
        return mOrders;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetOrderList";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // No "List" array leaves mOrders untouched, so it stays null on a fresh object, while an
        // empty array yields an empty list. A non-object element makes getJSONObject throw.
        JSONArray list = json.optJSONArray("List");
        if (list != null) {
            mOrders = new ArrayList<HistoryOrder>();
            for (int i = 0; i < list.length(); i++) {
                mOrders.add(new HistoryOrder(list.getJSONObject(i)));
            }
        }
        return true;
    }
}
