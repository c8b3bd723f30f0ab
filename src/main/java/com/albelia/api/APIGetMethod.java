/*
 * Sends a call's parameters as a GET query string: openConnection joins the encoded query to
 * getURL(), and the base sendParams writes no request body.
 */
package com.albelia.api;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A call that sends its parameters as the URL's query string with GET.
 */
public abstract class APIGetMethod extends APIMethod {

    public APIGetMethod(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(String query) throws IOException {
        String url = getURL();
        // An empty query leaves the URL unchanged. Otherwise "&" is used when the URL already has
        // a query, so "/x?a=1" plus "b=2" gives "/x?a=1&b=2".
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        return connection;
    }
}
