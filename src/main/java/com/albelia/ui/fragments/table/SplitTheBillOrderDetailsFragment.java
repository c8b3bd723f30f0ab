package com.albelia.ui.fragments.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.data.OrderDetails;
import com.albelia.data.OrderItem;
import com.albelia.data.TableController;

import java.util.ArrayList;

/**
 * The bill with its stages as tabs: split evenly, pay for items, or the full bill. Opening split
 * or items opens a panel (the number of people, or tapping the items paid for) and turns the
 * header X into the way to close it; on the full bill X goes home. TableController computes each
 * share. "tab_to_open" picks the first tab.
 */
public class SplitTheBillOrderDetailsFragment extends OrderDetailsItemFragment {

    public static final int TAB_SPLIT_EVENLY = 0;
    public static final int TAB_BY_ITEMS = 1;
    public static final int TAB_FULL_BILL = 2;

    private static final String ARG_TAB_TO_OPEN = "tab_to_open";

    protected TabHeaderView mTabHeaderView;
    /**
     * True while a tab panel is open: X then closes it instead of going home.
     */
    protected boolean mShouldNotGoToHome;

    private int mTab = TAB_FULL_BILL;
    private int mSplitBy = 2;
    private View mSplitPanel;
    private TextView mSplitCount;
    private View mItemsHint;

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.handleCreateView(inflater, container, savedInstanceState);

        mSplitPanel = view.findViewById(R.id.table_split_panel);
        mSplitCount = (TextView) view.findViewById(R.id.table_split_count);
        mItemsHint = view.findViewById(R.id.table_items_hint);
        view.findViewById(R.id.table_split_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSplitBy > 2) {
                    mSplitBy--;
                    updateTotals();
                }
            }
        });
        view.findViewById(R.id.table_split_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSplitBy++;
                updateTotals();
            }
        });

        mTabHeaderView = new TabHeaderView(view.findViewById(R.id.table_tabs), new TabHeaderView.OnTabSelectedListener() {
            @Override
            public void onTabSelected(int tab) {
                openTab(tab);
                mShouldNotGoToHome = tab != TAB_FULL_BILL;
                if (getHeader() != null) {
                    updateHeader();
                }
            }
        });
        int tab = getArguments().getInt(ARG_TAB_TO_OPEN, TAB_FULL_BILL);
        mTabHeaderView.selectTab(tab);
        openTab(tab);
        mShouldNotGoToHome = tab != TAB_FULL_BILL;
        return view;
    }

    @Override
    protected void updateHeader() {
        super.updateHeader();
        addXButtonToHeader();
    }

    /**
     * Swaps the home button for an X: home while on the full bill, closing the open panel
     * otherwise.
     */
    protected void addXButtonToHeader() {
        getHeader().showHomeButton(false, null);
        getHeader().showXButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mShouldNotGoToHome) {
                    getHeader().gotoHome();
                } else {
                    mTabHeaderView.onXHeaderButtonClicked();
                    onXHeaderButtonClicked();
                    mShouldNotGoToHome = false;
                }
            }
        });
    }

    /**
     * Closes the open panel and goes back to the full bill. mShouldNotGoToHome is the caller's to
     * change.
     */
    protected void onXHeaderButtonClicked() {
        openTab(TAB_FULL_BILL);
    }

    @Override
    protected void onItemClicked(View row, OrderItem item) {
        if (mTab == TAB_BY_ITEMS && !item.isPaidFor()) {
            item.setSelected(!item.isSelected());
            row.setBackgroundColor(item.isSelected() ? getResources().getColor(R.color.table_item_selected) : 0);
            updateTotals();
        }
    }

    @Override
    protected void updateTotals() {
        TableController tc = TableController.getInstance();
        OrderDetails od = tc.getOrderDetails();
        if (od == null) {
            return;
        }
        if (mTab == TAB_SPLIT_EVENLY) {
            mSplitCount.setText(String.format(getString(R.string.table_split_by), mSplitBy));
            tc.setPaymentMode(TableController.PaymentMode.PAY_SPLIT_EVENLY);
            tc.setSplitBy(mSplitBy);
            tc.setCurrentSubTotal(od.getSubTotal() / mSplitBy);
            tc.initValues(true);
            showTotals();
        } else if (mTab == TAB_BY_ITEMS) {
            ArrayList<OrderItem> selected = new ArrayList<>();
            float subTotal = 0;
            for (OrderItem item : od.getItems()) {
                if (item.isSelected() && !item.isTax()) {
                    selected.add(item);
                    subTotal += item.getPrice() * item.getQuantity();
                }
            }
            tc.setPaymentMode(TableController.PaymentMode.PAY_BY_ITEMS);
            tc.setSelectedItems(selected, subTotal);
            tc.setCurrentSubTotal(subTotal);
            tc.initValues(true);
            showTotals();
        } else {
            super.updateTotals();
        }
    }

    private void openTab(int tab) {
        mTab = tab;
        // Items are chosen afresh each time the items panel opens.
        OrderDetails od = TableController.getInstance().getOrderDetails();
        if (tab != TAB_BY_ITEMS && od != null) {
            for (OrderItem item : od.getItems()) {
                item.setSelected(false);
            }
        }
        mSplitPanel.setVisibility(tab == TAB_SPLIT_EVENLY ? View.VISIBLE : View.GONE);
        mItemsHint.setVisibility(tab == TAB_BY_ITEMS ? View.VISIBLE : View.GONE);
        updateOrder();
    }

    /**
     * The tab strip of the bill stages. Tapping a tab selects it and tells the listener;
     * onXHeaderButtonClicked only moves the selection back to the full bill.
     */
    public static class TabHeaderView {

        public interface OnTabSelectedListener {
            void onTabSelected(int tab);
        }

        private TextView[] mTabs;

        public TabHeaderView(View view, final OnTabSelectedListener listener) {
            view.setVisibility(View.VISIBLE);
            mTabs = new TextView[3];
            mTabs[TAB_SPLIT_EVENLY] = (TextView) view.findViewById(R.id.table_tab_split);
            mTabs[TAB_BY_ITEMS] = (TextView) view.findViewById(R.id.table_tab_items);
            mTabs[TAB_FULL_BILL] = (TextView) view.findViewById(R.id.table_tab_full);
            for (int i = 0; i < mTabs.length; i++) {
                final int tab = i;
                mTabs[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectTab(tab);
                        listener.onTabSelected(tab);
                    }
                });
            }
        }

        public void selectTab(int tab) {
            for (int i = 0; i < mTabs.length; i++) {
                mTabs[i].setTextColor(mTabs[i].getResources().getColor(i == tab ? R.color.tab_selected : R.color.tab_unselected));
            }
        }

        public void onXHeaderButtonClicked() {
            selectTab(TAB_FULL_BILL);
        }
    }
}
