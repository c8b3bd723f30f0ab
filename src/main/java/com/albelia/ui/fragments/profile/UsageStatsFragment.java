package com.albelia.ui.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetOrderList;
import com.albelia.data.HistoryOrder;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

/**
 * The "stats" tab beside the history tab (only with should_show_stats_screen): the number of
 * visits and the total paid, from the order history.
 */
public class UsageStatsFragment extends BaseFragment {

    private TextView mVisits;
    private TextView mTotal;

    public static UsageStatsFragment newInstance() {
        UsageStatsFragment fragment = new UsageStatsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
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
        // The stats tab does nothing because this fragment already is the stats tab.
        getHeader().setTabs(getString(R.string.history), getString(R.string.stats),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        replaceFragment(UsageHistoryFragment.newInstance(), 0);
                    }
                }, new View.OnClickListener() { @Override public void onClick(View v) {} }, 1);
    }

    @Override
    public boolean onBackPressed() {
        // As on the history tab, Back leads to the user details fragment.
        replaceFragment(ObjectBuilder.buildUserDetailsFragment(), 4);
        return super.onBackPressed();
    }

    @Override
    protected boolean canGoBack() {
        return false;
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
        if (APIMethod.showNetworkNotAvailError(getActivity())) {
            return;
        }
        final Context context = getActivity();
        showLoader(true);
        new Thread(new Runnable() {
            private ArrayList<HistoryOrder> mHistory;

            @Override
            public void run() {
                GetOrderList method = new GetOrderList(context);
                method.call();
                mHistory = method.getResult();

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoader(false);
                            // A null result means the call gave no list; the texts stay empty.
                            if (mHistory != null) {
                                float total = 0;
                                for (HistoryOrder order : mHistory) {
                                    total += order.getPayment();
                                }
                                mVisits.setText(String.format(getString(R.string.profile_stats_visits), mHistory.size()));
                                mTotal.setText(String.format(getString(R.string.profile_stats_total),
                                        StringUtils.getCurrency() + String.format("%.2f", total)));
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
