/*
 * Shows a payment receipt that waits for a quick-pay order to finish before revealing its
 * contents. While the order details are missing or have status 0, a "wait for items" text replaces
 * the receipt body. A background thread started in onResume polls GetOrderDetails for the saved
 * order id until the server reports status 2; it then reloads the details from TableController and
 * refreshes the views on the UI thread. onPause cancels the thread, so polling runs only while the
 * fragment is resumed. When the user cannot go back, the bottom button becomes "Done", which
 * closes the order and opens a confirmation screen whose OK result sends the header home.
 */
package com.albelia.ui.fragments.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.data.Business;
import com.albelia.data.TableController;
import com.albelia.ui.FloatingActivity;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.DateUtils;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

public class QuickPayReceiptFragment extends PastPaymentDetailsFragment {
    
    /**
     * Request code that ties the confirmation activity started in showConfirmation to its handling
     * in onActivityResult.
     */
    private static final int REQUEST_CODE_CONFIRMATION = 102;
    
    /**
     * The returned fragment reads "can_go_back" back in handleCreateView; that flag decides
     * whether the bottom button is "Done" or the superclass button.
     */
    public static PastPaymentDetailsFragment newInstance(boolean canGoBack) {
        PastPaymentDetailsFragment frag = new QuickPayReceiptFragment();
        Bundle b = new Bundle();
        b.putBoolean("can_go_back", canGoBack);
        frag.setArguments(b);
        return frag;
    }
    
    private View mViewContainer;
    private TextView mWaitForItemsTv;
    
    private TextView mCodeTv;
    private TextView mDateTv;
    
    private CheckOrderStatusThread mCheckOrderStatusThread;
    
    private boolean mCanGoBack;
    
    @Override
    public void onResume() {
        super.onResume();
        // Polling starts only while the order is still pending (no details yet or status 0); a
        // finished receipt does not start a thread on resume.
        if (getActivity() != null && (orderDetails == null || orderDetails.getStatus() == 0)) {
            mCheckOrderStatusThread = new CheckOrderStatusThread(getActivity());
            mCheckOrderStatusThread.start();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Cancelling and dropping the reference means each onResume starts a fresh thread and no
        // old one keeps polling in the background.
        if (mCheckOrderStatusThread != null) {
            mCheckOrderStatusThread.cancel();
            mCheckOrderStatusThread = null;
        }
    }

    /**
     * Polls the order until its status reaches 2, then publishes the final details. Polling stops
     * early if cancelled from onPause.
     */
    private class CheckOrderStatusThread extends CancelableThread {
        
        private GetOrderDetails mGetOrderDetails;

        public CheckOrderStatusThread(Context context) {
            super(context, false);
        }

        @Override
        public void run() {
            boolean shouldCheckGetOrderDetails = true;
            // Default gap of 4000 ms between polls, used when the "QuickPayInterval" app string is
            // missing or fails to parse.
            int pollingInterval = 4000;
            
            try {
                // The cast applies to the parsed float before multiplying, so the fraction is
                // dropped first: "2.5" gives (int) 2.5 = 2, then 2 * 1000 = 2000 ms.
                pollingInterval = (int) Float.parseFloat(getAppStringValue("QuickPayInterval")) * 1000;
            } catch (Exception e) {
            }
            
            while (!isCancelled() && shouldCheckGetOrderDetails) {
                // A new request is built on every pass, using the current "order_id" preference.
                mGetOrderDetails = new GetOrderDetails(getActivity(), Pref.getPrefInt("order_id"), 0L);
                mGetOrderDetails.call();

                // The local order details are taken from TableController only once, after the
                // first call. The view is refreshed on the UI thread because views can't be
                // touched from this thread; a detached fragment skips it.
                if (orderDetails == null && getActivity() != null) {
                    orderDetails = TableController.getInstance().getOrderDetails();
                    getActivity().runOnUiThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            updateView();
                            updateViewVisibility();
                            updateCodeAndDate();
                        }
                    });
                }
                
                // Only status 2 ends the loop. A null result or any other status sleeps and polls
                // again; an interrupted sleep just moves to the next check of isCancelled.
                if (mGetOrderDetails.getResult() != null && 2 == mGetOrderDetails.getResult().getStatus()) {
                    shouldCheckGetOrderDetails = false;
                } else {
                    try { sleep(pollingInterval); } catch (InterruptedException e) { }
                }
            }
            
            // After a cancel nothing is published. Otherwise the details are reloaded and the
            // table is marked closed on the UI thread, because the views and shared fields are
            // touched there.
            if (!isCancelled() && getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        orderDetails = TableController.getInstance().getOrderDetails();
                        Pref.setPrefBoolean("is_table_open", false);

                        updateView();
                        updateViewVisibility();
                        updateCodeAndDate();
                    }
                });
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A confirmation that returns RESULT_OK takes the user to the home screen through the
        // header.
        if (requestCode == REQUEST_CODE_CONFIRMATION && resultCode == Activity.RESULT_OK) {
            if (getHeader() != null) {
                getHeader().gotoHome();
            }
        }
    }
    
    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before building the view, since initButton and canGoBack depend on this flag.
        mCanGoBack = getArguments().getBoolean("can_go_back");
        View view = super.handleCreateView(inflater, container, savedInstanceState);
        initViewForOrderNotReady(view);
        initCodeAndDateHeader(view);
        return view;
    }
    
    /**
     * Looks the views up by resource name and applies the initial visibility; it does nothing if
     * the fragment is detached.
     */
    private void initViewForOrderNotReady(View view) {
        if (getActivity() != null) {
            mWaitForItemsTv = (TextView) view.findViewById(ViewUtils.getIdByName(getActivity(), "past_payment_wait_for_items"));
            mViewContainer = view.findViewById(ViewUtils.getIdByName(getActivity(), "past_payment_layout_to_hide"));
            updateViewVisibility();
        }
    }
    
    /**
     * A pending order (null details or status 0) shows the waiting text, hides the body and shows
     * the home button. Any other status shows the body and hides the header buttons. Nothing
     * happens until both views were found.
     */
    private void updateViewVisibility() {
        if (mWaitForItemsTv != null && mViewContainer != null) {
            if (orderDetails == null || orderDetails.getStatus() == 0) {
                mWaitForItemsTv.setVisibility(View.VISIBLE);
                mViewContainer.setVisibility(View.GONE);
                showHeaderHome();
            } else {
                mWaitForItemsTv.setVisibility(View.GONE);
                mViewContainer.setVisibility(View.VISIBLE);
                hideHeaderButtons();
            }
        }
    }
    
    @Override
    protected void initButton(ViewGroup view) {
        // When back navigation is not allowed, the email-receipt view is reused as a "Done" button
        // that leads to the closing confirmation. The bold or regular font follows the
        // bold_buttons resource.
        if (!mCanGoBack) {
            TextView done = (TextView) view.findViewById(R.id.email_receipt);
            done.setText(getString(R.string.done_done));
            if (getResources().getBoolean(R.bool.bold_buttons)) {
                done.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
            } else {
                done.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
            }
            done.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showConfirmation();
                }
            });
        } else {
            super.initButton(view);
        }
    }
    
    /**
     * Closes the order in TableController, then starts FloatingActivity (code 2) for a result,
     * with the checked-in business, user id, feedback flag and a zero remaining balance. Passing
     * 0, 0 to overridePendingTransition turns off the transition animation. Last, it stores the
     * close time and calls Pref.setCheckoutBiz.
     */
    private void showConfirmation() {
        TableController.getInstance().closeOrder();
        Business b = Pref.getCheckedInBusiness();
        String userId = Pref.getPrefString("mycheck_user_id");

        Intent i = new Intent(getActivity(), FloatingActivity.class);
        i.putExtra("code", 2);
        Bundle params = new Bundle();
        params.putParcelable("biz", b);
        params.putString("userId", userId);
        params.putBoolean("showFeedback", true);
        params.putFloat("remainingBalance", 0.0f);
        params.putBoolean("cameFromCloseTable", true);
        i.putExtra("params", params);
        i.putExtra("close_table", true);
        startActivityForResult(i, REQUEST_CODE_CONFIRMATION);
        getActivity().overridePendingTransition(0, 0);

        Pref.setPrefLong("last_table_close_time", System.currentTimeMillis());
        Pref.setCheckoutBiz();
    }
    
    /**
     * Header buttons are hidden only when the fragment cannot go back; otherwise the header stays
     * as it is.
     */
    private void hideHeaderButtons() {
        if (getHeader() != null && !canGoBack()) {
            getHeader().showBackButton(false, null);
            getHeader().showHomeButton(false);
        }
    }
    
    private void showHeaderHome() {
        if (getHeader() != null) {
            getHeader().showHomeButton(true);
        }
    }

    /**
     * Finds the code and date title views by name and fills them right away if the details are
     * already loaded.
     */
    private void initCodeAndDateHeader(View view) {
        mCodeTv = (TextView) view.findViewById(ViewUtils.getIdByName(getActivity(), "title_code"));
        mDateTv = (TextView) view.findViewById(ViewUtils.getIdByName(getActivity(), "title_date_info"));
        updateCodeAndDate();
    }
    
    /**
     * Does nothing until orderDetails is set. The client code is formatted into past_payment_code,
     * and the order date is converted from the server format to past_payment_date_format.
     */
    private void updateCodeAndDate() {
        if (orderDetails != null) {
            if (mCodeTv != null) {
                String codeString = String.format(getString(R.string.past_payment_code), orderDetails.getClientCode());
                mCodeTv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
                mCodeTv.setText(codeString);
            }

            if (mDateTv != null) {
                mDateTv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
                mDateTv.setText(DateUtils.convertDate(DateUtils.SERVER_DATE_FORMAT, orderDetails.getDateTime(), getStringRes(R.string.past_payment_date_format)));
            }
        }
    }

    @Override
    protected boolean canGoBack() {
        return mCanGoBack;
    }
    
    @Override
    protected int getLayout() {
        return R.layout.frag_past_payment_quick_pay;
    }

    /**
     * Always returns false, whatever the state of the order.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }
    
    /**
     * This receipt never asks for the open-table bubble.
     */
    @Override
    public boolean shouldShowOpenTableBubble() {
        return false;
    }
}
