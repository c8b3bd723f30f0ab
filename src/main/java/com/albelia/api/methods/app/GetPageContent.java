package com.albelia.api.methods.app;

import android.content.Context;

import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.data.PageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pages under "Content", as in the asset page_content.json. The result is null when the call
 * failed.
 */
public class GetPageContent extends APIPostMethod {

    private PageContent mPageContent;

    public GetPageContent(Context context) {
        super(context);
    }

    public PageContent getResult() {
        return mPageContent;
    }

    @Override
    protected String getURL() {
        return APIMethod.getRelevantServerURL() + "/GetPageContent";
    }

    @Override
    protected boolean parse(JSONObject json) throws JSONException {
        if (json.getInt("ErrorCode") == 0) {
            mPageContent = new PageContent(json);
        }
        return true;
    }
}
