// Stand-in for com.kount.api.DataCollector of the Kount fraud-data SDK (not served by any
// registry). It collects and sends nothing: collectForSession reports the session as completed
// to its handler on the main thread.
package com.kount.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class DataCollector {

    public enum LocationConfig {
        COLLECT
    }

    /** The failure reason given to CompletionHandler.failed; the stand-in never fails. */
    public static class Error {
    }

    public interface CompletionHandler {
        void completed(String sessionID);

        void failed(String sessionID, Error error);
    }

    private static final DataCollector sInstance = new DataCollector();

    public static DataCollector getInstance() {
        return sInstance;
    }

    public void setDebug(boolean debug) {
    }

    public void setContext(Context context) {
    }

    public void setLocationCollectorConfig(LocationConfig config) {
    }

    public void setEnvironment(int environment) {
    }

    public void setMerchantID(int merchantId) {
    }

    public void collectForSession(final String sessionId, final CompletionHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.completed(sessionId);
            }
        });
    }
}
