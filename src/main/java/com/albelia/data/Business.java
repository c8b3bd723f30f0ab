/*
 * Wraps one business record from the server's JSON and exposes its fields through typed getters,
 * several of which combine keys or fall back from one key to another. The public constructor fills
 * in defaults for the coordinates and ShowBenefit when they are absent, and the parcel constructor
 * does not apply them again. Parcelling writes the whole JSON as one string.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.albelia.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Business extends MCObject implements Parcelable {

	public final static int ID_CATEGORY	= -1;
	
	public Business(JSONObject json) {
		super(json);

		// A missing coordinate is stored as -1 and ShowBenefit defaults to false, so later reads
		// find these keys set.
		if (!has("Latitude")) setDouble("Latitude", -1);
		if (!has("Longitude")) setDouble("Longitude", -1);

		if (!has("ShowBenefit")) setBoolean("ShowBenefit", false);
	}
	
	public void set(
			JSONObject json
			) {
		// Replaces the whole wrapped JSON, so the constructor's defaults are not applied to the
		// new object.
		setJSON(json);
	}

	public void setName(
			String name
			) {
		setString("Name", name);
	}

	public int getId() {
		return getInt("ID");
	}
	public String getAbout() { return getString("About"); }
	public String getPickupURL() { return getString("pickup_url"); }
	public String getDeliveryURL() { return getString("delivery_url"); }
	public String getDeliveryArea() { return getString("delivery_area"); }
	public String getImageURL() { return getString("ListImage"); }
	/**
	 * True when either "is_quick" or "QuickPay" is set.
	 */
	public boolean getIsQuickPay() { return getBoolean("is_quick") || isQuickPaySupported(); }
	public String getLogoURL() {
		// Falls back to "logoPath" when "Logo" is empty, so either key name works.
		String logo = getString("Logo");
		if (TextUtils.isEmpty(logo)) {
			logo = getString("logoPath");
		}
		return logo;
	}
	public String getWebsite() { return getString("website"); }
	public List<String> getImagesList() {
		List<String> imagesList = new ArrayList<String>();
		JSONArray jsonArray = getArray("Images");
		// Entries that cannot be read as strings are skipped silently.
		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				imagesList.add(jsonArray.getString(i));
			} catch (JSONException e) {
			}
		}
		return imagesList;
	}

	public boolean isSelfOrder() {
		return getBoolean("SelfOrder");
	}

	public String getHtml() {
		String retVal = getString("Html");
		if (!TextUtils.isEmpty(retVal)) {
			// Every "[BID]" marker becomes the business id; with ID 42, "menu?b=[BID]" becomes
			// "menu?b=42".
			retVal = retVal.replace("[BID]", String.valueOf(getId()));
		}
		return retVal;
	}

	public String getCategory() { return getString("Category"); }

	public String getName() {
		return getString("Name");
	}
	public String getAddress() {
		return getString("Address");
	}
	public int getDistance() {
		return getInt("Distance");
	}
	public String getOpenHours() {
		return getString("open_text");
	}

	public String getCloseHours() {
		return getString("Close_hr");
	}

	public boolean hasBenefit() {
		return getBoolean("HasBenefit");
	}

	public String getSurveyUrl() { return getString("surveyUrl"); }

	public boolean isQuickPaySupported() { return getBoolean("QuickPay"); }

	/**
	 * Take-away is inferred from a non-empty Html value, read after the [BID] substitution.
	 */
	public boolean isTakeAway() { return !TextUtils.isEmpty(getHtml()); }

	public String getPhone() { return getString("Phone"); }

	public String getPhoneDash() { return getString("Phonedash"); }

	public String getDisplayPhone() {
		// Prefers the dashed phone form and falls back to the plain Phone field when that is
		// empty.
		String retVal = getPhoneDash();
		if (TextUtils.isEmpty(retVal)) {
			retVal = getPhone();
		}
		return retVal;
	}

	public float getLat() { return getFloat("Latitude"); }
	public float getLng() { return getFloat("Longitude"); }

	public String getFoodCategories() { return getString("FoodCategories"); }
	public float getRating() { return getFloat("Rating"); }
	public int getReviewCount() { return getInt("ReviewsCount"); }
	public String getLastReviews() { return getString("LastReviews"); }

    public String getCity() { return getString("City"); }

    public boolean showBenefit() { return getBoolean("ShowBenefit"); }

    public String getOpenDays() { return getString("OpenDaysText"); }

	public String getRegionName() { return getString("RegionName"); }

	public String getState() { return getString("State"); }

	public String getLocationName() { return getString("LocationName"); }

	public String getPostal() { return getString("Postal"); }

	public String getNearestTubes() { return getString("nearest_tubes"); }

	public ArrayList<String> getServices() {
		JSONArray jsonArray = getArray("services");
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0; i < jsonArray.length(); i++) {
			try {
				// Each element is kept in its toString form, so numbers in the array come back as
				// text, and an element that fails to read is logged and skipped.
				list.add(jsonArray.get(i).toString());
			} catch (JSONException e) {
				Logger.l(e);
			}
		}
		return list;
	}

	public String getTerminal() { return getString("Biz_terminal"); }

	public String getOpenHoursBold() { return getString("bold_open_hours"); }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(getJSON().toString());
    }

    public static final Creator<Business> CREATOR = new Creator<Business>() {
        @Override
        public Business createFromParcel(Parcel in) {
            Business business = null;
            try {
                // Returns null when the parcelled string is not valid JSON.
                business = new Business(in);
            } catch (JSONException e) {
            }

            return business;
        }

        @Override
        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    protected Business(Parcel in) throws JSONException {
        // Calls the parent constructor directly, so the Latitude, Longitude and ShowBenefit
        // defaults are not filled in again; they are present only if the parcelled JSON already
        // held them.
        super(new JSONObject(in.readString()));
    }
}
