/*
 * Draws the open table's bill from the TableController singleton. updateOrder inflates one row for
 * each item that is not tax, then updateTotals sets PAY_ALL mode and has the controller recompute
 * its values before showTotals reads them. handleCreateView draws once from whatever the
 * controller already holds. onResume then runs GetOrderDetails on a worker thread and redraws if
 * the view still exists. The protected hooks let a subclass add data to rows, react to row taps or
 * change the totals. My share fetches the payment methods and puts BillFloatFragment in a child
 * container, which it hides again when the panel closes.
 */
package com.albelia.ui.fragments.table;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.data.OrderDetails;
import com.albelia.data.OrderItem;
import com.albelia.data.PaymentMethod;
import com.albelia.data.TableController;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

/**
 * The open table's bill: the items of the order in TableController and the totals TableController
 * computes (subtotal, tax, tip, total). The order is fetched again on every resume. "My share"
 * loads the user's payment methods and floats BillFloatFragment over the bill.
 */
public class OrderDetailsItemFragment extends BaseFragment {

    /**
     * Bound in handleCreateView, and updateOrder and showTotals write into them, so neither may
     * run before the view has been created.
     */
    private LinearLayout mItemsLayout;
    private TextView mSubTotalTv;
    private TextView mTaxTv;
    private TextView mTipTv;
    private TextView mTotalTv;
    /**
     * Holds the floating panel; showBillFloat makes it visible and hideBillFloat hides it again.
     */
    private View mBillFloatContainer;

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.table_order_details, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        mItemsLayout = (LinearLayout) view.findViewById(R.id.table_items);
        mSubTotalTv = (TextView) view.findViewById(R.id.table_subtotal);
        mTaxTv = (TextView) view.findViewById(R.id.table_tax);
        mTipTv = (TextView) view.findViewById(R.id.table_tip);
        mTotalTv = (TextView) view.findViewById(R.id.table_total);
        mBillFloatContainer = view.findViewById(R.id.table_bill_float);
        TextView myShare = (TextView) view.findViewById(R.id.table_my_share);
        myShare.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
        myShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPaymentMethods();
            }
        });

        // Draws the controller's current order right away, before the fresh fetch started in
        // onResume has finished.
        updateOrder();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The context is taken on the UI thread, because getActivity may be null once the worker
        // runs.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reply goes to TableController (GetOrderDetails.parse).
                new GetOrderDetails(context, Pref.getPrefInt(Pref.ORDER_ID), 0L).call();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // getView is null once the view is destroyed, and the row and total
                            // fields would then point at views that are no longer shown.
                            if (getView() != null) {
                                updateOrder();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().setTitle(Pref.getPrefString(Pref.CHCKED_IN_BIZ_NAME));
        getHeader().showHomeButton(true);
    }

    /**
     * Lists the items of the order in TableController, then its totals.
     */
    protected void updateOrder() {
        OrderDetails od = TableController.getInstance().getOrderDetails();
        // With no order yet, the rows and totals keep whatever they showed before.
        if (od == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Old rows are cleared first, so the redraw after each resume does not add duplicate rows.
        mItemsLayout.removeAllViews();
        for (final OrderItem item : od.getItems()) {
            // Tax is listed with the totals, not as an item.
            if (item.isTax()) {
                continue;
            }
            // Each row shows the unit price times the quantity; for example 3.5 with quantity 2
            // shows the currency followed by 7.00.
            final ViewGroup row = (ViewGroup) inflater.inflate(R.layout.table_order_item, mItemsLayout, false);
            FontUtils.setFontForChilds(row, FontUtils.Font.PROXIMA_REGULAR);
            ((TextView) row.findViewById(R.id.order_item_quantity)).setText(String.valueOf(item.getQuantity()));
            ((TextView) row.findViewById(R.id.order_item_name)).setText(item.getName());
            ((TextView) row.findViewById(R.id.order_item_price)).setText(formatPrice(item.getPrice() * item.getQuantity()));
            // This runs before the row is added, so a subclass can change the row before it is
            // shown.
            initAdditionalData(row, item);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClicked(row, item);
                }
            });
            mItemsLayout.addView(row);
        }
        updateTotals();
    }

    /**
     * Binds what a flavour adds to an item row; by default the service-charge icon stays hidden.
     */
    protected void initAdditionalData(View view, OrderItem order) {
        view.findViewById(R.id.bills_service_charge).setVisibility(View.GONE);
    }

    /**
     * A tap on an item row; nothing happens by default.
     */
    protected void onItemClicked(View row, OrderItem item) {
    }

    /**
     * The whole bill: TableController adds the order's tax and the suggested tip.
     */
    protected void updateTotals() {
        TableController tc = TableController.getInstance();
        if (tc.getOrderDetails() == null) {
            return;
        }
        // The mode is set before initValues, so the values are computed for the whole bill;
        // BillFloatFragment later reads these same values from the controller.
        tc.setPaymentMode(TableController.PaymentMode.PAY_ALL);
        tc.initValues(true);
        showTotals();
    }

    protected void showTotals() {
        TableController tc = TableController.getInstance();
        mSubTotalTv.setText(formatPrice(tc.getSubTotalWithoutTax()));
        mTaxTv.setText(formatPrice(tc.getTaxValue()));
        mTipTv.setText(formatPrice(tc.getCurrTip()));
        mTotalTv.setText(formatPrice(tc.getTotalWithTip()));
    }

    /**
     * For example, 12.5 gives the currency symbol followed by 12.50.
     */
    protected static String formatPrice(float price) {
        return StringUtils.getCurrency() + String.format("%.2f", price);
    }

    private void loadPaymentMethods() {
        // The loader is hidden in the posted runnable whether or not the fragment is still
        // attached.
        showLoader(true);
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GetPaymentMethods method = new GetPaymentMethods(context, 0, false, 0);
                method.call();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoader(false);
                            // isAdded is checked because the child fragment transaction in
                            // showBillFloat needs this fragment to be attached.
                            if (isAdded()) {
                                // A null result is passed on as it is, and BillFloatFragment then
                                // shows its no-methods row.
                                showBillFloat(method.getResult());
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void showBillFloat(ArrayList<PaymentMethod> payments) {
        mBillFloatContainer.setVisibility(View.VISIBLE);
        // replace is used rather than add, so tapping My share again swaps in a new panel instead
        // of stacking another one.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.table_bill_float, ObjectBuilder.buildBillFloatFragment(payments))
                .commit();
    }

    /**
     * Called by BillFloatFragment when it closes.
     */
    void hideBillFloat() {
        // Only the container is hidden here; the panel fragment has already been removed by
        // BillFloatFragment.
        mBillFloatContainer.setVisibility(View.GONE);
    }
}
