/*
 * Builds on the base loader's business search: the search listener set in the constructor passes
 * the found business and password to loadClientCode. That method calls GetClientCode, then
 * GetRewardList, clears the saved order id and posts onCodeRetrieved with the code, text, pay-full
 * flag and rewards. Failures reach OnDineInResultListener.onError through post:
 * NO_BUSINESS_FOUND_ERROR when the search fails, otherwise the client-code error code and return
 * string. cancel stops the business search and the client-code call.
 */
package com.albelia.ui.fragments.dinein;

import android.content.Context;
import android.support.annotation.NonNull;

import com.albelia.Pref;
import com.albelia.api.methods.reward.GetRewardList;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.data.Business;
import com.albelia.data.Reward;

import java.util.ArrayList;

/**
 * Finds the nearby business and then loads its client code via
 * {@link GetClientCode} together with the business rewards.
 */
public class HomeDineInLoader extends NearbyBusinessLoader {
    
    /**
     * Error code values for comparing against the errorCode passed to onError. This class sends
     * NO_BUSINESS_FOUND_ERROR itself and otherwise forwards GetClientCode's error code.
     */
    public static final int ACCOUNT_LOCKED = 1000;
    public static final int WRONG_4_DIGITS_PIN = 26;
    public static int NO_BUSINESS_FOUND_ERROR = -1;
    public static int NO_PAYMENT_METHODS_ERROR = 30;

    public interface OnDineInResultListener {
        void onCodeRetrieved(Business b, String code, String showText,
                boolean isPayFull, ArrayList<Reward> rewards);

        void onError(int errorCode, String errorMessage);
    }

    private GetClientCode mGetClientCode;
    
    private OnDineInResultListener mOnDineInResultListener;
    
    private Business mBusiness;
    private String mCode;
    
    private GetRewardList mRewardsMethod;

    public HomeDineInLoader(Context context, String password) {
        super(context, password);
        setOnBusinessSearchResultListener(new NearbyBusinessLoader.OnBusinessSearchResultListener() {

            @Override
            public void onBusinessNotFound(final String errorMessage) {
                // Nothing is reported when no result listener has been set yet.
                if (mOnDineInResultListener != null) {
                    post(new Runnable() {

                        @Override
                        public void run() {
                            mOnDineInResultListener.onError(NO_BUSINESS_FOUND_ERROR, errorMessage);
                        }
                    });
                }
            }

            @Override
            public void onBusinessFound(Business b, String code) {
                // A null business follows an empty or failed search, which the base loader already
                // reports through onBusinessNotFound, so it is dropped here.
                if (b != null) {
                    loadClientCode(b, code);
                }
            }
        });
    }
    
    public void setOnDineInResultListener(OnDineInResultListener listener) {
        mOnDineInResultListener = listener;
    }
    
    @Override
    public void cancel() {
        // The client-code request is cancelled and dropped as well, and the posted callbacks check
        // it for null before reading from it.
        super.cancel();
        if (mGetClientCode != null) {
            mGetClientCode.cancel();
            mGetClientCode = null;
        }
    }

    /**
     * The isShowing checks between steps stop the rewards call and the callback once the loader is
     * no longer showing. Rewards are loaded only after the client code call returns error code 0.
     */
    private void loadClientCode(Business b, String password) {
        mBusiness = b;
        mGetClientCode = getGetClientCode(b, password);
        mGetClientCode.call();
        
        // load rewards after the client code was loaded
        if (mGetClientCode != null && mGetClientCode.getErrorCode() == 0) {
            if (isShowing()) {
                mRewardsMethod = new GetRewardList(getContext(), b.getId() + "");
                mRewardsMethod.call();
                
                if (isShowing()) {
                    // reset order id
                    Pref.setPrefInt("order_id", 0);
                    
                    mCode = mGetClientCode.getReturnString();
                    
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDineInResultListener != null && mGetClientCode != null)
                                mOnDineInResultListener.onCodeRetrieved(mBusiness, mCode, mGetClientCode.getShowText(), mGetClientCode.isPayFull(), mRewardsMethod.getResult());
                        }
                    });
                }
            }
        } else {
            post(new Runnable() {

                @Override
                public void run() {
                    if (mOnDineInResultListener != null && mGetClientCode != null)
                        mOnDineInResultListener.onError(mGetClientCode.getErrorCode(),
                                mGetClientCode.getReturnString());
                }
            });
        }
    }

    /**
     * Factory for the client-code request, so a subclass can change how it is built. Here it uses
     * the business id and the given password.
     */
    @NonNull
    protected GetClientCode getGetClientCode(Business b, String password) {
        return new GetClientCode(getContext(), b.getId(), password, "");
    }
    
}
