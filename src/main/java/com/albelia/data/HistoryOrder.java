/*
 * Wraps one past order from JSON: its id, its date and time in several forms, the business name
 * and the payment. Parcelling writes the JSON as one string, and the creator parses it back,
 * yielding null if that fails.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryOrder extends MCObject implements Parcelable {

	public HistoryOrder(JSONObject json) throws JSONException {
		super(json);
	}

	public int getOrderId() {
		return getInt("OrderID");
	}

	public String getDate() {
		return getString("Date");
	}

	public String getDateTime() {
	    return getString("DateTime");
    }

	public String getTime() {
		return getString("Time");
	}

	public String getBizName() {
		return getString("BizName");
	}

	public float getPayment() {
		// The payment is read as a double and narrowed to float, which keeps only about seven
		// significant digits.
		return (float) getDouble("Payment");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeString(getJSON().toString());
	}

	public static final Creator<HistoryOrder> CREATOR = new Creator<HistoryOrder>() {
		@Override
		public HistoryOrder createFromParcel(Parcel in) {
			HistoryOrder order = null;
			try {
				order = new HistoryOrder(in);
			} catch (JSONException e) {
			}

			return order;
		}

		@Override
		public HistoryOrder[] newArray(int size) {
			return new HistoryOrder[size];
		}
	};

	protected HistoryOrder(Parcel in) throws JSONException {
		this(new JSONObject(in.readString()));
	}
}
