/*
 * Wraps a JSON payment-method record and builds display text from its type, so appreciation
 * entries, coupons, PayPal, Google Wallet and cards each read differently. The selected flag is
 * written into the same JSON, so it survives parceling, which passes the record as a JSON string.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod extends MCObject implements Parcelable {

    public static final String TYPE_PAYPAL = "PayPal";

    public static final String TYPE_GOOGLE = "Googlewallet";

    public static final String TYPE_COUPON = "Coupon";

    public PaymentMethod(JSONObject data) {
        super(data);
    }

    public String getDisplayedName() {
        return getDisplayedName(false);
    }

    public String getDisplayedName(boolean shouldShowXAtTheStart) {
        // Checks in order: appreciation gives "Appreciation - " plus currency and limit; Coupon
        // gives getExtra(); PayPal gives the identifier; Googlewallet gives a fixed label; any
        // other type gives "xxxx - " plus the identifier when the flag is set, or else extra, a
        // dash and the identifier. For example, type Visa with identifier 1234, no Extra and the
        // flag false reads "Visa - 1234".
        return this.isAppreciation() ? "Appreciation - "
                + StringUtils.getCurrency() + getLimit() : getType().equals(
                TYPE_COUPON) ? getExtra() : getType().equals(TYPE_PAYPAL) ? getIdentifier() :
                 getType().equals(TYPE_GOOGLE) ? "Google Wallet" : shouldShowXAtTheStart ?
                        "xxxx - " + getIdentifier() : getExtra() + " - " + getIdentifier();
    }

    public String getName() {
        return getString("Name");
    }

    public boolean isAppreciation() {
        return getBoolean("appreciation");
    }

    public String getToken() {
        return getString("token");
    }

    public String getAuthorizerId() {
        return getString("authorizerId");
    }

    public int getId() {
        return getInt("ID");
    }

    public String getType() {
        return getString("Type");
    }

    public String getExtra() {
        String retVal = getString("Extra");
        // Falls back to the type when Extra is null or empty, so the card label shows the type
        // instead.
        if (TextUtils.isEmpty(retVal)) {
            retVal = getType();
        }
        return retVal;
    }

    public float getLimit() {
        return getFloat("Limit");
    }

    public boolean isPreffered() {
        return getBoolean("Preferred");
    }

    public String getIconURL() {
        return getString("Icon");
    }

    public String getIdentifier() {
        return getString("Identifier");
    }

    public boolean isCard(){
        // Any type that is not Coupon or PayPal counts as a card, including Googlewallet and
        // unknown types.
        return !(getType().equals(TYPE_COUPON) || getType().equals(TYPE_PAYPAL));
    }

    public boolean isSelected() {
        return getBoolean("selected");
    }

    public void setSelected(boolean isSelected) {
        setBoolean("selected", isSelected);
    }

    public String getTypeString(){
        // Any type that contains the substring Credit becomes just "Credit"; other types pass
        // through unchanged.
        return getType().contains("Credit") ? "Credit" : getType();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {

        @Override
        public PaymentMethod createFromParcel(Parcel source) {
            PaymentMethod method = null;
            try {
                method = new PaymentMethod(source);
            } catch (JSONException e) {
            }
            return method;
        }

        @Override
        public PaymentMethod[] newArray(int size) {
            return new PaymentMethod[size];
        }
    };

    protected PaymentMethod(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
