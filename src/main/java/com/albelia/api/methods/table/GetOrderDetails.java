/*
 * Requests order details in quick mode, keyed either by an order id or by a code added later
 * through addCode, and optionally limited to changes after lastUpdate. A reply carrying OrderID is
 * turned into an OrderDetails and shared through the TableController singleton. Its id is saved to
 * preferences the first time one is seen.
 */
package com.albelia.api.methods.table;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOrderDetails extends APIPostMethod {

    private OrderDetails mOrderDetails;

    public GetOrderDetails(Context context, int orderId, long lastUpdate) {
        super(context);

        if (orderId > 0) {
            addParams("OrderId", String.valueOf(orderId));
            // With a positive order id, any Code parameter is dropped so the request identifies
            // the order by id alone.
            removeParam("Code");
        }
        addParams("Quick", "1");

        // A lastUpdate of zero or less leaves the parameter out.
        if (lastUpdate > 0) {
            addParams("LastUpdate", String.valueOf(lastUpdate));
        }
    }

    public OrderDetails getResult() {
        return mOrderDetails;
    }

    public void markAsQuick() {
        addParams("Quick", "1");
    }

    public void addCode(String code) {
        addParams("Code", code);
    }

    public void removeCode() {
        removeParam("Code");
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/orderDetails";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        if (json.has("OrderID")) {
            mOrderDetails = new OrderDetails(json);
            TableController.getInstance().setOrderDetails(mOrderDetails);

            int orderId = mOrderDetails.getId();
            if (orderId > 0) {
                // The id is written only while the saved value reads 0, so a later order id does
                // not overwrite an earlier one.
                if (Pref.getPrefInt("order_id") == 0) {
                    Logger.l("save order id: " + orderId);
                    Pref.setPrefInt("order_id", orderId);
                }
            }
        }

        return true;
    }
}
