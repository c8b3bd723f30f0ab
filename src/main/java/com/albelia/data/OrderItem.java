/*
 * Wraps one JSON order line with typed getters and setters, and returns nested modifiers as
 * OrderItem instances of the same shape. The selected flag and the reorder quantity are written
 * into the same JSON, so they travel with the item when it is parceled as a JSON string.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.albelia.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderItem extends MCObject implements Parcelable {

    public OrderItem(JSONObject data) {
        super(data);
    }

    public int getId() {
        return getInt("ID");
    }

    public String getName() {
        return getString("Name");
    }

    public int getQuantity() {
        return getInt("Quantity");
    }

    public void setQuantity(int quantity){
        setInt("Quantity", quantity);
    }

    public float getPrice() {
        return getFloat("Price");
    }

    public boolean isSelected() {
        return getBoolean("selected");
    }

    public void setSelected(boolean selected) {
        setBoolean("selected", selected);
    }

    public boolean isPaidFor(){
        // Any nonzero Paid value counts as paid.
        return getInt("Paid")!=0;
    }

    public boolean isTax() {
        // Finds the tax line by an exact, case-sensitive match on its name.
        return getName().equals("Tax");
    }

    public String getDescription() {
        return getString("Description");
    }

    public List<OrderItem> getModifiersList(){
        List<OrderItem> modifierList = new ArrayList<OrderItem>();
        // Each element is parsed on its own: one that is not a JSON object is logged and skipped,
        // so the list can be shorter than the array, and with no Modifiers array the list is
        // empty, not null.
        JSONArray itemModifiersArray = getArray("Modifiers");
        if(itemModifiersArray != null) {
            for (int i = 0; i < itemModifiersArray.length(); i++) {
                try {
                    JSONObject data = itemModifiersArray.getJSONObject(i);
                    modifierList.add(new OrderItem(data));
                } catch (JSONException e) {
                    Logger.l(e);
                }
            }
        }
        return modifierList;
    }

    public void setReorderQuantity(int quantity){
        // Stored under the key exactly as spelled here; getReorderQuantity reads the same key, so
        // the two must change together.
        setInt("reorderQuantitny", quantity);
    }

    public int getReorderQuantity(){
        return getInt("reorderQuantitny", 0);
    }

    public boolean getValidForReorder(){
        // An absent flag defaults to true, so an item is valid for reorder unless its record says
        // otherwise.
        return has("ValidForReorder") ? getBoolean("ValidForReorder"):true;
    }

    public boolean getShowInReorder(){
        return has("ShowInReorder") ? getBoolean("ShowInReorder"):true;
    }

    public boolean isEqual(OrderItem orderItem){
        // Compares IDs only, so two lines with the same ID but different quantities count as
        // equal.
        return orderItem.getId() == getId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
        @Override
        public OrderItem createFromParcel(Parcel source) {
            OrderItem orderItem = null;
            try {
                orderItem = new OrderItem(source);
            } catch (JSONException ignored) {

            }
            return orderItem;
        }

        @Override
        public OrderItem[] newArray(int size) {
            return new OrderItem[size];
        }
    };

    protected OrderItem(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
