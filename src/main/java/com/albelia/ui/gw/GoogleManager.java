package com.albelia.ui.gw;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Wallet, an outside payment service that is not available to this build. A
 * wallet is never prepared: every request answers "not prepared" on the main thread.
 */
public class GoogleManager {

    public interface OnWalletPreparedListener {
        void onWalletPrepared(boolean prepared);
    }

    public void prepareWallet(final OnWalletPreparedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onWalletPrepared(false);
            }
        });
    }

    /**
     * There is never a prepared wallet, so there is nothing to clear.
     */
    public void clearWallet() {
    }
}
