package com.albelia.utils;

import android.content.Context;

import com.albelia.api.APIMethod;

/**
 * A Thread that can be cancelled. cancel() raises the flag that run() checks through
 * isCancelled() and cancels the API method registered with setCancelableMethod.
 */
public class CancelableThread extends Thread {

    private volatile boolean mCancelled = false;
    private APIMethod mCancelableMethod;

    public CancelableThread(Context context) {
        this(context, true);
    }

    /**
     * The boolean is the caller's loader choice (every caller passes false and shows its own
     * loader, if any); this thread shows none.
     */
    public CancelableThread(Context context, boolean showLoader) {
        super();
    }

    public void setCancelableMethod(APIMethod method) {
        mCancelableMethod = method;
    }

    public void cancel() {
        mCancelled = true;
        if (mCancelableMethod != null) {
            mCancelableMethod.cancel();
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
