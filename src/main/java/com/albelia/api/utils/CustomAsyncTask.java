package com.albelia.api.utils;

import android.os.AsyncTask;

import com.albelia.api.APIMethod;

/**
 * Runs an API method's call() in the background and hands the same method object to the listener
 * on the UI thread, whatever its error code.
 */
public class CustomAsyncTask extends AsyncTask<String, Void, APIMethod> {

    public interface DoneListener {
        void onDone(APIMethod result);
    }

    private APIMethod mMethod;
    private DoneListener mListener;

    public CustomAsyncTask(APIMethod method, DoneListener listener) {
        mMethod = method;
        mListener = listener;
    }

    @Override
    protected APIMethod doInBackground(String... params) {
        mMethod.call();
        return mMethod;
    }

    @Override
    protected void onPostExecute(APIMethod result) {
        if (mListener != null) {
            mListener.onDone(result);
        }
    }
}
