/*
 * Shows how many orders the user has and what they paid in total, from one GetOrderList call made
 * on a background thread each time the view is created. handleCreateView binds the two text views
 * before loadContent starts, so the posted runnable can write into them.
 */
package com.albelia.ui.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.api.methods.user.GetOrderList;
import com.albelia.data.HistoryOrder;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

/**
 * The usage stats (only with should_show_stats_screen): the number of visits and the total paid,
 * from the order history.
 */
public class UsageStatsFragment extends BaseFragment {

    private TextView mVisits;
    private TextView mTotal;

    public static UsageStatsFragment newInstance() {
        return new UsageStatsFragment();
    }

    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().setTitle(R.string.stats);
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.profile_usage_stats, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
        mVisits = (TextView) view.findViewById(R.id.stats_visits);
        mTotal = (TextView) view.findViewById(R.id.stats_total);
        loadContent();
        return view;
    }

    private void loadContent() {
        // The context is taken on the UI thread, because getActivity may be null once the worker
        // runs.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                GetOrderList method = new GetOrderList(context);
                method.call();
                final ArrayList<HistoryOrder> history = method.getResult();
                // A null result means the call gave no list; the texts stay empty.
                if (history != null && getActivity() != null) {
                    // The summing happens inside the posted runnable on the UI thread, after the
                    // list has arrived.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Payments are summed as float; for example 12.5 and 7.25 give 19.75,
                            // shown as the currency followed by 19.75. An empty list shows 0
                            // visits and 0.00.
                            float total = 0;
                            for (HistoryOrder order : history) {
                                total += order.getPayment();
                            }
                            // The visits count is the number of orders in the history list.
                            mVisits.setText(String.format(getString(R.string.profile_stats_visits), history.size()));
                            mTotal.setText(String.format(getString(R.string.profile_stats_total),
                                    StringUtils.getCurrency() + String.format("%.2f", total)));
                        }
                    });
                }
            }
        }).start();
    }
}
