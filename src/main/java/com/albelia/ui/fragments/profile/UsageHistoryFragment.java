/*
 * Shows the signed-in user's past orders as a list and opens a selected order's payment details.
 * On view creation, loadContent runs the order-list request on a background thread, then hands the
 * result to onLoadContentDone on the UI thread, which installs HistoryListAdapter and a click
 * listener. A click starts a PastPaymentLoader, which fetches that order's details off the UI
 * thread and either shows an error dialog or switches to the past-payment details screen. The
 * activity loader indicator is shown before the fetch and hidden when it returns or when the
 * fragment pauses.
 */
package com.albelia.ui.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetOrderList;
import com.albelia.api.methods.user.GetPreviousOrderDetails;
import com.albelia.data.HistoryOrder;
import com.albelia.data.OrderDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.DateUtils;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UsageHistoryFragment extends BaseFragment {

    private ListView mList;

    /**
     * The arguments bundle is empty; it is attached so the fragment always has a non-null
     * arguments object.
     */
    public static UsageHistoryFragment newInstance() {
        UsageHistoryFragment ret = new UsageHistoryFragment();
        Bundle args = new Bundle();
        ret.setArguments(args);
        return ret;
    }
    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().showBackButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        if (getResources().getBoolean(R.bool.should_show_stats_screen)) {
            // With the stats screen enabled the header shows two tabs; the first tab's listener
            // does nothing because this fragment already is that tab, and the second replaces this
            // fragment with the stats screen.
            getHeader().setTabs(getString(R.string.history), getString(R.string.stats), new View.OnClickListener() { @Override public void onClick(View arg0) {} },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            // Switch tabs
                            replaceFragment(UsageStatsFragment.newInstance(), 0);
                        }
                    }, 0);
        } else {
            getHeader().setTitle(R.string.history);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back always leads to the user details screen via replaceFragment before the base class
        // handles the press.
        replaceFragment(ObjectBuilder.buildUserDetailsFragment(), 4);
        return super.onBackPressed();
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_usage_history, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        mList = (ListView) view.findViewById(R.id.list);
        mList.setDivider(null);
        // Loading starts here, so mList must already be assigned before onLoadContentDone sets its
        // adapter.
        loadContent();

        Analytics.sendEvent("History & Stats");
        return view;
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).showLoader(false);
        super.onPause();
    }

    @Override
    public boolean shouldShowOpenTableBubble() {
        return true;
    }

	/* ***********************************************
	 *   Helper functions
	 **************************************************/
    private void loadContent() {
        // With no network an error is shown and nothing is fetched, so the list stays empty and
        // the loader is never shown.
        if (APIMethod.showNetworkNotAvailError(getActivity())) {
            return;
        }

        ((MainActivity) getActivity()).showLoader(true);
        // The order-list request runs on its own thread to keep the network call off the UI
        // thread; the result is kept in the runnable's field for the UI-thread callback.
        new Thread(new Runnable() {
            private ArrayList<HistoryOrder> mHistory;

            @Override
            public void run() {
                GetOrderList method = new GetOrderList(getActivity());
                method.call();

                mHistory = method.getResult();
                // The activity is checked before posting and again inside the posted runnable,
                // since the fragment can detach between the two.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showLoader(false);
                            }

                            onLoadContentDone(mHistory);
                        }
                    });
                }
            }
        }).start();
    }

    private void onLoadContentDone(ArrayList<HistoryOrder> orders) {
        // A null result leaves the list without an adapter; the loader has already been hidden by
        // the caller.
        if (orders == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        mList.setAdapter(new HistoryListAdapter(getActivity(), orders));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked item is read back through the adapter's getItem, so it is the
                // HistoryOrder at that position.
                HistoryOrder order = (HistoryOrder) parent.getItemAtPosition(position);
                PastPaymentLoader loader = new PastPaymentLoader(getActivity(), order.getOrderId());
                loader.show();
            }
        });
    }

    private class PastPaymentLoader extends BaseLoader {

        private int                 mOrderId;
        private GetPreviousOrderDetails mMethod;

        public PastPaymentLoader(Context context, int orderId) {
            super(context);
            mOrderId = orderId;
        }

        /**
         * Runs the details request, then returns without any UI if the loader dialog was dismissed
         * or the fragment detached during the call.
         */
        @Override
        protected void doInBackground() {
            mMethod = new GetPreviousOrderDetails(getActivity(), mOrderId);
            mMethod.call();

            if (!isShowing() || getActivity() == null) {
                return;
            }
            
            OrderDetails od = mMethod.getResult();
            // A null result means the request failed; the dialog shows the method's own return
            // string as the message.
            if (od == null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            ErrorDialog.show(getActivity(), getString(R.string.error), mMethod.getReturnString(), getString(R.string.ok), null);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null)
                            switchFragment(ObjectBuilder.buildPastPaymentDetailsFragment(true));
                    }
                });
            }
        }
    }

    /**
     * Binds each HistoryOrder to a row showing business name, date and payment, with one text size
     * for all rows of this adapter.
     */
    private class HistoryListAdapter extends BaseAdapter {
        private ArrayList<HistoryOrder> mOrders;
        private LayoutInflater         mInflater;
        private float mFontSize;

        public HistoryListAdapter(Context pContext, ArrayList<HistoryOrder> pOrders) {
            mInflater = LayoutInflater.from(pContext);
            mOrders = pOrders;
            mFontSize = 14.f;
            WindowManager windowManager = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
            // Narrow displays get a smaller font: a 480-pixel-wide display gives 13sp, a 720-pixel
            // one keeps 14sp.
            if (windowManager.getDefaultDisplay().getWidth() < 500) {
                mFontSize = 13.f;
            }
        }	// Constructor


        @Override
        public int getCount() {
            return mOrders.size();
        }	// getCount

        @Override
        public Object getItem(int pIndex) {
            return mOrders.get(pIndex);
        }	// getItem

        @Override
        public long getItemId(int pPosition) {
            // Row ids are simply positions, so they are not stable across a changed order list.
            return pPosition;
        }	// getItemId

        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
            ViewHolder holder;

            // A new row is inflated and its text views sized only when no recycled view is
            // offered; recycled rows reuse the holder stored in the tag, so the size is set once
            // per row view.
            if (pConvertView == null) {
                pConvertView = mInflater.inflate(R.layout.list_item_history, null);
                FontUtils.setFontForChilds((ViewGroup)pConvertView, FontUtils.Font.PROXIMA_REGULAR);

                holder = new ViewHolder();
                holder.mName = (TextView)pConvertView.findViewById(R.id.name);
                holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
                holder.mDate = (TextView)pConvertView.findViewById(R.id.date);
                holder.mDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
                holder.mPayment = (TextView)pConvertView.findViewById(R.id.payment);
                holder.mPayment.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);

                pConvertView.setTag(holder);
            } else {
                holder = (ViewHolder)pConvertView.getTag();
            }

            HistoryOrder order = mOrders.get(pPosition);

            holder.mName.setText(order.getBizName());
            // The date is shown in day/month/year order, for example 05/03/2021 for the fifth of
            // March.
            holder.mDate.setText(DateUtils.convertDate(order.getDateTime(), "dd/MM/yyyy"));
            // The payment gets two decimals after the currency prefix, so 12.5 shows as 12.50;
            // String.format uses the default locale, which can make the separator a comma.
            holder.mPayment.setText(StringUtils.getCurrency() + String.format("%.2f", order.getPayment()));

            return pConvertView;
        }	// getView


        private String dateConvert(String dateStr) {
            String ret = dateStr;
            if (getResources().getBoolean(R.bool.convert_date)) {
                SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy");
                DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
                try {
                    Date date = inputFormat.parse(dateStr);
                    ret = outputFormat.format(date);
                } catch (ParseException pe) {}
            }
            return ret;
        }	// dateConvert

        /**
         * Caches the three text views of a row so getView does not look them up again on every
         * bind.
         */
        private class ViewHolder {
            TextView mName;
            TextView mDate;
            TextView mPayment;
        }	// ViewHolder
    }
}
