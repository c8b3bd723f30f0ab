package com.albelia.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import com.albelia.BuildConfig;
import com.albelia.Constants;
import com.albelia.Logger;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.ui.dialogs.ErrorDialog;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base of every API call. call() is synchronous (run it off the UI thread) and never throws. The
 * reply is a JSON object with "ErrorCode" (0 = success) and "ReturnString" (text for the user);
 * parse() gets the reply whatever its error code. When the server can't be reached, a cacheable
 * call answers from the doc cache (the last successful reply for the same URL and parameters),
 * and isCachedResponse() tells so; without a cached reply the error code stays non-zero.
 * The session lives in a static cookie store that every request sends, and in Pref "cookies".
 */
public abstract class APIMethod {

    /**
     * Image and page prefixes, set from the server URL by initDocCache.
     */
    public static String REWARD_URL;
    public static String IMAGE_URL;
    public static String IMAGES_URL;
    public static String LOGO_URL;
    public static String BENEFIT_URL;

    /**
     * Business list kept after app start (MCApp.loadBusinesses).
     */
    public static ArrayList<Business> mBusinessList;

    /**
     * Error code of a call whose reply never came or could not be read.
     */
    private static final int ERROR_NO_REPLY = -1;

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static final String DOC_CACHE_NAME = "doc_cache";

    private static String sServerUrl;
    private static SharedPreferences sDocCache;
    private static final BasicCookieStore sCookieStore = new BasicCookieStore();
    private static String sImportedWebCookies;

    private Context mContext;
    private LinkedHashMap<String, String> mParams = new LinkedHashMap<>();
    private int mErrorCode = ERROR_NO_REPLY;
    private String mReturnString = "";
    private boolean mCacheable = true;
    private boolean mForceUpdate;
    private boolean mIsCachedResponse;
    private volatile boolean mIsCancelled;
    private volatile HttpURLConnection mConnection;

    public APIMethod(Context context) {
        mContext = context;
    }

    protected abstract String getURL();

    /**
     * Reads the reply. Returning true lets a successful reply be kept in the doc cache.
     */
    protected abstract boolean parse(JSONObject json) throws JSONException;

    /**
     * Opens (without connecting) the connection for getURL() and the encoded parameters.
     */
    protected abstract HttpURLConnection openConnection(String query) throws IOException;

    /**
     * Writes the encoded parameters to the request body, if the method has one.
     */
    protected void sendParams(HttpURLConnection connection, String query) throws IOException {
    }

    /**
     * Reads the server URL (string resource server_url, or the system property server.url when
     * set), sets the URL prefixes and opens the doc cache. Called once from MCApp.onCreate.
     */
    public static void initDocCache(Context context) {
        sServerUrl = context.getString(R.string.server_url);
        sDocCache = context.getSharedPreferences(DOC_CACHE_NAME, Context.MODE_PRIVATE);

        String server = getRelevantServerURL();
        IMAGE_URL = server + "/images/";
        IMAGES_URL = IMAGE_URL;
        LOGO_URL = IMAGE_URL;
        REWARD_URL = IMAGE_URL;
        BENEFIT_URL = server + "/benefit?id=";
    }

    /**
     * The server base URL, with no trailing slash.
     */
    public static String getRelevantServerURL() {
        String url = System.getProperty("server.url");
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        return sServerUrl;
    }

    public static String getUserAgent(Context context) {
        return Constants.APP_TYPE + "/" + BuildConfig.VERSION_NAME + " (Linux; Android "
                + Build.VERSION.RELEASE + ")";
    }

    /**
     * The session cookies the server has set.
     */
    public static List<Cookie> getCookies() {
        return sCookieStore.getCookies();
    }

    public static boolean isNetworkAvail(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Shows the no-network error and returns true when there is no network; returns false
     * otherwise.
     */
    public static boolean showNetworkNotAvailError(Activity activity) {
        if (!isNetworkAvail(activity)) {
            ErrorDialog.show(activity, "", activity.getString(R.string.no_network),
                    activity.getString(R.string.ok), null);
            return true;
        }
        return false;
    }

    public void call() {
        if (mIsCancelled) {
            return;
        }

        String query = buildQuery();
        String cacheKey = UUID.nameUUIDFromBytes((getURL() + "?" + query).getBytes(StandardCharsets.UTF_8)).toString();
        String reply = null;
        try {
            reply = request(query);
        } catch (IOException e) {
            Logger.l(e);
            // The server can't be reached: answer from the last stored reply, if any.
            if (mCacheable && !mForceUpdate && !mIsCancelled) {
                reply = sDocCache.getString(cacheKey, null);
                mIsCachedResponse = reply != null;
            }
        }

        if (reply == null || mIsCancelled) {
            mErrorCode = ERROR_NO_REPLY;
            mReturnString = mContext.getString(isNetworkAvail(mContext) ? R.string.unexpect_error : R.string.no_network);
            return;
        }

        try {
            JSONObject json = new JSONObject(reply);
            mErrorCode = json.optInt("ErrorCode", ERROR_NO_REPLY);
            mReturnString = json.optString("ReturnString");

            boolean isDocument = parse(json);

            if (isDocument && mCacheable && mErrorCode == 0 && !mIsCachedResponse) {
                sDocCache.edit().putString(cacheKey, reply).apply();
            }
        } catch (Exception e) {
            Logger.l(e);
            // A reply that can't be read fails the call; a server error code stays as sent.
            if (mErrorCode == 0) {
                mErrorCode = ERROR_NO_REPLY;
            }
            if (TextUtils.isEmpty(mReturnString)) {
                mReturnString = mContext.getString(R.string.unexpect_error);
            }
        }
    }

    /**
     * Aborts the call: a running request is disconnected and a call not yet started does nothing.
     */
    public void cancel() {
        mIsCancelled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getReturnString() {
        return mReturnString;
    }

    public boolean isCachedResponse() {
        return mIsCachedResponse;
    }

    /**
     * With true, the call never answers from the doc cache.
     */
    public void forceUpdate(boolean force) {
        mForceUpdate = force;
    }

    protected void setCacheable(boolean cacheable) {
        mCacheable = cacheable;
    }

    /**
     * Sets a parameter; a second value under the same name replaces the first.
     */
    protected void addParams(String name, String value) {
        mParams.put(name, value);
    }

    protected void removeParam(String name) {
        mParams.remove(name);
    }

    protected int getInt(JSONObject json, String key) {
        return json.optInt(key);
    }

    protected String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    protected boolean getBoolean(JSONObject json, String key) {
        return json.optBoolean(key);
    }

    private String buildQuery() {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        return query.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private String request(String query) throws IOException {
        HttpURLConnection connection = openConnection(query);
        mConnection = connection;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("User-Agent", getUserAgent(mContext));
            String cookies = getCookieHeader(connection.getURL().getHost());
            if (cookies.length() > 0) {
                connection.setRequestProperty("Cookie", cookies);
            }

            sendParams(connection, query);

            int status = connection.getResponseCode();
            storeCookies(connection);
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status);
            }
            return readAll(in);
        } finally {
            connection.disconnect();
            mConnection = null;
        }
    }

    /**
     * The Cookie header: the stored cookies. Pref "cookies" (the session kept by storeCookies for
     * the next start, or the WebView's cookie string written by WebViewFragment) joins the store
     * each time it changes, so the newest session wins; emptied (logout), it ends the session.
     */
    private static String getCookieHeader(String host) {
        String webCookies = Pref.getPrefString(Pref.COOKIES);
        if (webCookies != null && !webCookies.equals(sImportedWebCookies)) {
            sImportedWebCookies = webCookies;
            if (webCookies.isEmpty()) {
                sCookieStore.clear();
            }
            for (String pair : webCookies.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    BasicClientCookie cookie = new BasicClientCookie(pair.substring(0, eq).trim(),
                            pair.substring(eq + 1).trim());
                    cookie.setDomain(host);
                    cookie.setPath("/");
                    sCookieStore.addCookie(cookie);
                }
            }
        }
        return cookieString();
    }

    private static String cookieString() {
        StringBuilder header = new StringBuilder();
        sCookieStore.clearExpired(new Date());
        for (Cookie cookie : sCookieStore.getCookies()) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    /**
     * Keeps the reply's Set-Cookie cookies; one with Max-Age 0 removes the stored one. The session
     * is also written to Pref "cookies", where the next start reads it back.
     */
    private static void storeCookies(HttpURLConnection connection) {
        String host = connection.getURL().getHost();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    for (HttpCookie httpCookie : HttpCookie.parse(value)) {
                        BasicClientCookie cookie = new BasicClientCookie(httpCookie.getName(), httpCookie.getValue());
                        cookie.setDomain(httpCookie.getDomain() != null ? httpCookie.getDomain() : host);
                        cookie.setPath(httpCookie.getPath() != null ? httpCookie.getPath() : "/");
                        if (httpCookie.getMaxAge() >= 0) {
                            cookie.setExpiryDate(new Date(System.currentTimeMillis() + httpCookie.getMaxAge() * 1000));
                        }
                        sCookieStore.addCookie(cookie);
                    }
                }
                sImportedWebCookies = cookieString();
                Pref.setPrefString(Pref.COOKIES, sImportedWebCookies);
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
