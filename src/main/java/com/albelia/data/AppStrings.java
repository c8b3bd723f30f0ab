package com.albelia.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * App strings, from the asset app_strings.json or the GetAppStrings reply (the same format): every
 * top-level value that is not an object or array, as a string, e.g. {"RefreshAfterPayInterval":
 * "30", "NoPlaces": "..."}, plus the entries of an optional "Drarora" object stored as
 * "Drarora" + key (CustomAppStrings).
 */
public class AppStrings {

    private HashMap<String, String> mAppStrings = new HashMap<>();

    public AppStrings(JSONObject json) {
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = json.opt(key);
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                mAppStrings.put(key, value.toString());
            }
        }
        CustomAppStrings.parseAppStrings(json, mAppStrings);
    }

    public HashMap<String, String> getAppStrings() {
        return mAppStrings;
    }
}
