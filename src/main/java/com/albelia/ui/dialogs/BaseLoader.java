package com.albelia.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.albelia.R;

/**
 * A loader dialog that runs {@link #doInBackground()} on a worker thread started by show(). It
 * stays showing until doInBackground returns and is then dismissed, unless it was dismissed or
 * cancelled before. Work checks isShowing() to find out whether it should go on; cancel() (Back)
 * makes it false.
 */
public abstract class BaseLoader extends Dialog {

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public BaseLoader(Context context) {
        this(context, true);
    }

    /**
     * @param showProgress false shows nothing: the loader is still shown, so isShowing() and the
     *                     window callbacks work, but the caller draws its own progress, if any.
     */
    public BaseLoader(Context context, boolean showProgress) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        setCanceledOnTouchOutside(false);
        if (showProgress) {
            setContentView(R.layout.dialog_loader);
        }
    }

    /**
     * Runs on the worker thread. UI work goes through post() or runOnUiThread.
     */
    protected abstract void doInBackground();

    @Override
    public void show() {
        super.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the runnable on the main thread.
     */
    protected void post(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
