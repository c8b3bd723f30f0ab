package com.albelia.data;

import com.albelia.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the data classes: holds one JSONObject and reads and writes its fields. Numbers and
 * strings are converted into each other as org.json's opt methods do. A missing key gives null for
 * strings, 0 for numbers, false for flags and an empty array for arrays.
 */
public class MCObject {

    private JSONObject mJson;

    /**
     * The JSON may be null; toString then gives null.
     */
    public MCObject(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJSON() {
        return mJson;
    }

    public void setJSON(JSONObject json) {
        mJson = json;
    }

    public boolean has(String key) {
        return mJson.has(key);
    }

    public String getString(String key) {
        if (mJson.isNull(key)) {
            return null;
        }
        return mJson.optString(key);
    }

    public int getInt(String key) {
        return mJson.optInt(key);
    }

    public int getInt(String key, int defaultValue) {
        return mJson.optInt(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return mJson.optBoolean(key);
    }

    public float getFloat(String key) {
        return (float) mJson.optDouble(key, 0);
    }

    public double getDouble(String key) {
        return mJson.optDouble(key, 0);
    }

    public JSONArray getArray(String key) {
        JSONArray array = mJson.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    public void setString(String key, String value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    public void setInt(String key, int value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    public void setDouble(String key, double value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    public void setBoolean(String key, boolean value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            Logger.l(e);
        }
    }

    /**
     * The JSON text, which can be parsed back with new JSONObject(...); null when there is no
     * JSON.
     */
    @Override
    public String toString() {
        return mJson != null ? mJson.toString() : null;
    }
}
