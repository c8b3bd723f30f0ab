/*
 * Fetches the full reward list for the configured chain and collects it as Reward objects. Parsing
 * is lenient: a missing "List" array or a non-object entry is skipped instead of raising an error,
 * so the result is at worst empty.
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.Constants;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.Reward;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAllRewardsList extends APIPostMethod {
    private ArrayList<Reward> mRewardsList;

    public GetAllRewardsList(Context context) {
        super(context);

        // Created in the constructor, so getRewardsList never returns null, and repeated parses
        // append to it.
        mRewardsList = new ArrayList<Reward>();
        addParams("ChainID", String.valueOf(Constants.CHAIN_ID));
    }

    public ArrayList<Reward> getRewardsList() {
        return mRewardsList;
    }

    @Override
    protected boolean parse(JSONObject json) {
        JSONArray list = json.optJSONArray("List");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                if (obj != null) {
                    mRewardsList.add(new Reward(obj));
                }
            }
        }

        return true;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/BenfitListAll";
    }
}
