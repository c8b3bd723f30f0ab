/*
 * Sends a call's parameters as a URL-encoded form body. openConnection prepares a POST connection
 * with output enabled. APIMethod.request then calls sendParams to write the query from buildQuery,
 * before it reads the response code.
 */
package com.albelia.api;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A call that sends its parameters as an HTTP POST form body. A query already in getURL() stays.
 */
public abstract class APIPostMethod extends APIMethod {

    public APIPostMethod(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection openConnection(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getURL()).openConnection();
        connection.setRequestMethod("POST");
        // This must be set before sendParams calls getOutputStream, because without it the
        // connection refuses to give a body stream.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        return connection;
    }

    @Override
    protected void sendParams(HttpURLConnection connection, String query) throws IOException {
        OutputStream out = connection.getOutputStream();
        try {
            out.write(query.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
