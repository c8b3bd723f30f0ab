package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the user's past orders, in the orderDetails format. The order is also handed to
 * TableController, where the past payment screen finds it.
 */
public class GetPreviousOrderDetails extends APIPostMethod {

    private OrderDetails mOrderDetails;

    public GetPreviousOrderDetails(Context context, int orderId) {
        super(context);

        addParams("OrderId", String.valueOf(orderId));
    }

    public OrderDetails getResult() {
        return mOrderDetails;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetPreviousOrderDetails";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        if (json.has("OrderID")) {
            mOrderDetails = new OrderDetails(json);
            TableController.getInstance().setOrderDetails(mOrderDetails);
        }
        return true;
    }
}
