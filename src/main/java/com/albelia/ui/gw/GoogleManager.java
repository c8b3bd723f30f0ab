// Stand-in for Google Wallet, an outside payment service that is not available to this build. A
// wallet is never prepared: every request answers "not prepared".
package com.albelia.ui.gw;

public class GoogleManager {

    public interface OnWalletPreparedListener {
        void onWalletPrepared(boolean prepared);
    }

    public void prepareWallet(OnWalletPreparedListener listener) {
        listener.onWalletPrepared(false);
    }

    /**
     * There is never a prepared wallet, so there is nothing to clear.
     */
    public void clearWallet() {
    }
}
