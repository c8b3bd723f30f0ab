/*
 * Copies every entry of a nested "Drarora" JSON object into the given map and prefixes each key
 * with "Drarora"; for example, a key "Title" with value "Hi" is stored as "DraroraTitle" mapped to
 * "Hi".
 */
package com.albelia.data;

import com.albelia.Logger;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomAppStrings {

    public static HashMap<String, String> parseAppStrings(JSONObject json, HashMap<String, String> appStrings) {
        JSONObject draroraStrings;
        try {
            if(json.has("Drarora")) {
                draroraStrings = json.getJSONObject("Drarora");
                Iterator iter = draroraStrings.keys();
                while (iter.hasNext()) {
                    String name = iter.next().toString();
                    Object obj = draroraStrings.get(name);
                    appStrings.put("Drarora" + name, obj.toString());
                }
            }
        } catch (JSONException e) {
            Logger.l(e);
        }

        // The same map that was passed in is returned, and entries copied before a JSONException
        // stay in it.
        return appStrings;
    }
}
