package com.albelia.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An order (a table's bill) as the orderDetails reply holds it at its top level: "OrderID" (int),
 * "Status" (int: 0 open, waiting for items; 1; 2 closed), "BizID" (int), "Items" (array of
 * OrderItem), "TaxPercent" (whole-number percent), "SubTotal", "Tax", "TotalBalance" (numbers),
 * "TipPercentage" (a fraction, 0.15), "ClientCode" (str) and "DateTime" (str, server date format).
 */
public class OrderDetails extends MCObject {

    private ArrayList<OrderItem> mItems = new ArrayList<>();

    public OrderDetails(JSONObject json) {
        super(json);

        // Built once, so selection state set on the items stays with this order.
        JSONArray items = getArray("Items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                mItems.add(new OrderItem(item));
            }
        }
    }

    public int getId() {
        return getInt("OrderID");
    }

    public int getStatus() {
        return getInt("Status");
    }

    public int getBizId() {
        return getInt("BizID");
    }

    public ArrayList<OrderItem> getItems() {
        return mItems;
    }

    public float getPercent() {
        return getFloat("TaxPercent");
    }

    public float getSubTotal() {
        return getFloat("SubTotal");
    }

    public float getTax() {
        return getFloat("Tax");
    }

    public float getTotalBalance() {
        return getFloat("TotalBalance");
    }

    public float getPercentageTip() {
        return getFloat("TipPercentage");
    }

    public String getClientCode() {
        return getString("ClientCode");
    }

    public String getDateTime() {
        return getString("DateTime");
    }
}
