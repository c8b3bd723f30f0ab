/*
 * Posts a business id and turns each object in the reply's "List" array into a Reward, which
 * getResult() returns after call().
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.Reward;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rewards the user can use at one business. The result is null until a reply has been parsed.
 */
public class GetRewardList extends APIPostMethod {

    private ArrayList<Reward> mRewards;

    public GetRewardList(Context context, String bizId) {
        super(context);

        addParams("BID", bizId);
    }

    public ArrayList<Reward> getResult() {
        return mRewards;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetRewardList";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // A new list is made on every parse, so a parsed reply without "List", such as an error
        // reply, gives an empty list rather than null.
        mRewards = new ArrayList<Reward>();
        JSONArray list = json.optJSONArray("List");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                // Entries that are not JSON objects are skipped; for example, a three-item list
                // holding one number yields two rewards.
                if (obj != null) {
                    mRewards.add(new Reward(obj));
                }
            }
        }
        return true;
    }
}
