package com.albelia.data;

import org.json.JSONObject;

/**
 * The user's credit, as GetUserBalance returns it: "CurrentBalance" (a number).
 */
public class UserBalance extends MCObject {

    public UserBalance(JSONObject json) {
        super(json);
    }

    public float getCurrentBalance() {
        return getFloat("CurrentBalance");
    }
}
