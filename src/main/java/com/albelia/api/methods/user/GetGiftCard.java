/*
 * Requests the gift card list and wraps each entry of the reply's "list" array in a GiftCard. The
 * URL carries its own query string, so the constructor adds no parameters.
 */
package com.albelia.api.methods.user;

import android.content.Context;

import com.albelia.Logger;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.GiftCard;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetGiftCard extends APIPostMethod {

    /**
     * Null until parse runs, and each parse starts a new list.
     */
    private ArrayList<GiftCard> mGiftCards;

    public GetGiftCard(Context context) {
        super(context);
    }

    public ArrayList<GiftCard> getResult() {
        return mGiftCards;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/giftCard/act/list?Type=Chain&PlaceID=5";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        mGiftCards = new ArrayList<GiftCard>();
        // A reply without "list" yields an empty list, and entries that fail to convert are logged
        // and skipped.
        if (json.has("list")) {
            JSONArray giftCards = json.getJSONArray("list");
            for (int i = 0; i < giftCards.length(); i++) {
                try {
                    GiftCard giftCard = new GiftCard(giftCards.getJSONObject(i));
                    mGiftCards.add(giftCard);
                } catch (Exception e) {
                    Logger.l(e);
                }
            }
        }
        return true;
    }
}
