/*
 * Parcelable wrapper around a JSON object: writeToParcel stores the JSON as one string and the
 * Parcel constructor parses it back into a new object, so a Categories crosses Bundles as text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business's menu categories, as DoPostCategoriesDetails returns them for
 * OpenTableMenuFragment. Holds the reply's JSON as it came.
 */
public class Categories extends MCObject implements Parcelable {

    public Categories(JSONObject json) {
        super(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<Categories> CREATOR = new Parcelable.Creator<Categories>() {
        @Override
        public Categories createFromParcel(Parcel source) {
            // Text that fails to parse is swallowed and yields null instead of an object, so
            // readers of the Parcel must handle a null Categories.
            Categories categories = null;
            try {
                categories = new Categories(source);
            } catch (JSONException ignored) {
            }
            return categories;
        }

        @Override
        public Categories[] newArray(int size) {
            return new Categories[size];
        }
    };

    protected Categories(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
