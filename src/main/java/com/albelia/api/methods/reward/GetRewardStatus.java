/*
 * Posts no parameters and reads Visits, UntilNext and the "List" array of RewardStatus objects
 * from the reply; the getters are read after call().
 */
package com.albelia.api.methods.reward;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.RewardStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's visit count, the visits until the next reward and the status of each reward.
 */
public class GetRewardStatus extends APIPostMethod {

    private int mVisits;
    private int mUntilNext;
    /**
     * The list starts empty, so getRewardsStatus() is never null even when no reply was parsed;
     * parse appends to it rather than replacing it.
     */
    private ArrayList<RewardStatus> mRewardsStatus = new ArrayList<RewardStatus>();

    public GetRewardStatus(Context context) {
        super(context);
    }

    public int getVisits() {
        return mVisits;
    }

    public int getUntilNext() {
        return mUntilNext;
    }

    public ArrayList<RewardStatus> getRewardsStatus() {
        return mRewardsStatus;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetRewardStatus";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        // getInt uses optInt, so a missing key gives 0, and an error reply without counts reads as
        // zero visits and zero until the next reward.
        mVisits = getInt(json, "Visits");
        mUntilNext = getInt(json, "UntilNext");
        JSONArray list = json.optJSONArray("List");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (obj != null) {
                    mRewardsStatus.add(new RewardStatus(obj));
                }
            }
        }
        return true;
    }
}
