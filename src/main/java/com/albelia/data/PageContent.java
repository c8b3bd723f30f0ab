/*
 * Copies the Content object of a JSON record into a map from page key to string value and answers
 * getString from that map instead of the raw record; the PAGE_ constants name keys that callers
 * look up. The map is rebuilt every time the object is constructed, including after unparceling
 * from its JSON text.
 */
package com.albelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PageContent extends MCObject implements Parcelable {

    public static final String PAGE_MENU = "Menu";
    public static final String PAGE_INFORMATION = "Info";
    public static final String PAGE_RESERVATION = "Reservation";
    public static final String LOGOUT_TA = "logout_TA";
    public static final String PAGE_BOOK_A_TABLE= "Book-a-Table";
    public static final String PAGE_TERMS= "Terms of use";
    public static final String PAGE_WHATS_ON= "Whats new";
    public static final String PAGE_DELIVERY= "delivery";
    public static final String PAGE_PICKUP= "pickup";

    private HashMap<String,String> mPages = new HashMap<>();

    public PageContent(JSONObject data) {
        super(data);
        // A missing Content object leaves the map empty without an error, and a failure part way
        // keeps the keys already copied.
        try {
            JSONObject content = data.getJSONObject("Content");
            Iterator<String> iter = content.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                mPages.put(key, content.getString(key));
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public String getString(String name) {
        // Overrides the base lookup so names resolve only against the Content map; a key not in
        // the map gives null.
        return mPages.get(name);
    }

    public HashMap getPageContent(){
        return mPages;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJSON().toString());
    }

    public static final Parcelable.Creator<PageContent> CREATOR = new Parcelable.Creator<PageContent>() {

        @Override
        public PageContent createFromParcel(Parcel source) {
            PageContent page = null;
            try {
                page = new PageContent(source);
            } catch (JSONException e) {
            }
            return page;
        }

        @Override
        public PageContent[] newArray(int size) {
            return new PageContent[size];
        }
    };

    protected PageContent(Parcel in) throws JSONException {
        this(new JSONObject(in.readString()));
    }
}
