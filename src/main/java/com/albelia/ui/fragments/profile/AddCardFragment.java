/*
 * Collects card details through the library's CreditCardForm and registers the card in two network
 * steps on one background thread. GetAddCreditCardToken runs first and supplies a token plus
 * callback, processor, vendor, transaction and client reference values. AddCreditCard then sends
 * those values together with the form's field map. The worker writes its result fields before it
 * posts a runnable to the UI thread, and only that runnable reads them to either notify the
 * listener and go back or show an error dialog.
 */
package com.albelia.ui.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.R;
import com.albelia.api.methods.user.AddCreditCard;
import com.albelia.api.methods.user.GetAddCreditCardToken;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.creditcard.library.CreditCardForm;

import java.util.Map;

/**
 * A separate card-entry screen (used with is_portuguese). The card goes through the same token
 * and AddCreditCard calls as the inline form of EditPaymentFragment; on success the listener is
 * told and the screen closes.
 */
public class AddCardFragment extends BaseFragment {

    /**
     * Receives the success notice; newInstance takes no arguments, so the opener must set it
     * through setOnAddCreditCardListener before a card can be added.
     */
    private EditPaymentFragment.OnAddCardListener mOnAddCreditCardListener;

    public static AddCardFragment newInstance() {
        return new AddCardFragment();
    }

    public void setOnAddCreditCardListener(EditPaymentFragment.OnAddCardListener listener) {
        mOnAddCreditCardListener = listener;
    }

    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().setTitle(R.string.add_card);
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.profile_add_card, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        CreditCardForm creditCardForm = (CreditCardForm) view.findViewById(R.id.credit_card_form);
        // The form hands over its entered fields as a string map, which is passed unchanged into
        // AddCreditCard.
        creditCardForm.setListener(new CreditCardForm.AddCreditCardCallback() {
            @Override
            public void addCreditCard(Map<String, String> creditCardDetails) {
                addCard(creditCardDetails);
            }
        });
        return view;
    }

    private void addCard(final Map<String, String> creditCardDetails) {
        // Context and app type are read here on the UI thread, because by the time the worker runs
        // the fragment may be detached and getActivity would return null.
        final Context context = getActivity();
        final String appType = getStringRes(R.string.app_type);
        new Thread(new Runnable() {
            // mAdded stays false unless AddCreditCard reports success, so a failed token call
            // falls through to the error dialog with the token's return string.
            private boolean mAdded;
            private String mError;

            @Override
            public void run() {
                GetAddCreditCardToken token = new GetAddCreditCardToken(context);
                token.call();
                // Any non-zero error code stops here, so AddCreditCard is never sent without a
                // token.
                if (token.getErrorCode() != 0) {
                    mError = token.getReturnString();
                } else {
                    AddCreditCard method = new AddCreditCard(context, token.getToken(), appType, creditCardDetails,
                            token.getCallback(), token.getProcessorId(), token.getVendorId(),
                            token.getTransactionId(), token.getClientRef());
                    method.call();
                    mAdded = method.isSuccess();
                    mError = method.getErrorMsg();
                }

                // The activity is checked before posting and again inside the runnable, because
                // the fragment can detach between the post and the run.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            if (mAdded) {
                                // The payment screen reloads its list itself.
                                mOnAddCreditCardListener.onCardAdded(null);
                                // Back pops this screen and returns to the one that opened it.
                                getActivity().onBackPressed();
                            } else {
                                ErrorDialog.show(getActivity(), getString(R.string.error), mError, getString(R.string.ok), null);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
