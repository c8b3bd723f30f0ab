/*
 * Shows a receipt for the order that TableController holds. Each non-tax item gets a row with its
 * quantity, name and line price, followed by the subtotal, tax and total. The subtotal and tax
 * rows are visible only when the showSplit argument is true. The order is read once, when the view
 * is created, into orderDetails. updateView, the header and the e-mail text all read that field
 * and skip their work when it is null. Subclasses can swap the layout through getLayout, rewire
 * the button through initButton and redraw through updateView. The e-mail button sends the same
 * non-tax items and the total as plain text through a chooser.
 */
package com.albelia.ui.fragments.biz;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.data.OrderDetails;
import com.albelia.data.OrderItem;
import com.albelia.data.TableController;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

/**
 * The receipt of a payment: the items and totals of the order that TableController holds, which
 * the caller loaded before opening it. With showSplit the subtotal and tax are listed above the
 * total. The layout from getLayout must hold email_receipt and the views of
 * biz_past_payment_body.
 */
public class PastPaymentDetailsFragment extends BaseFragment {

    private static final String ARG_SHOW_SPLIT = "show_split";

    /**
     * Null when TableController has no order; every reader checks for that before using it.
     */
    protected OrderDetails orderDetails;

    private LinearLayout mItemsLayout;
    /**
     * Holds the subtotal and tax rows together, so a single visibility change shows or hides both.
     */
    private View mSplitRows;
    private TextView mSubTotalTv;
    private TextView mTaxTv;
    private TextView mTotalTv;

    public static PastPaymentDetailsFragment newInstance(boolean showSplit) {
        PastPaymentDetailsFragment frag = new PastPaymentDetailsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_SPLIT, showSplit);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(getLayout(), container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        // Read at view creation; updateView and getReceiptText work from this field, not from
        // TableController.
        orderDetails = TableController.getInstance().getOrderDetails();
        mItemsLayout = (LinearLayout) view.findViewById(R.id.past_payment_items);
        mSplitRows = view.findViewById(R.id.past_payment_split_rows);
        mSubTotalTv = (TextView) view.findViewById(R.id.past_payment_subtotal);
        mTaxTv = (TextView) view.findViewById(R.id.past_payment_tax);
        mTotalTv = (TextView) view.findViewById(R.id.past_payment_total);

        // Both calls need the views found above, so they come after the lookups.
        initButton(view);
        updateView();
        return view;
    }

    /**
     * Wires the bottom button, which e-mails the receipt.
     */
    protected void initButton(ViewGroup view) {
        // The layout from getLayout must contain email_receipt, or this lookup returns null.
        view.findViewById(R.id.email_receipt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.biz_past_payment_title));
                intent.putExtra(Intent.EXTRA_TEXT, getReceiptText());
                // The chooser lets the user pick the app that sends the text; its title comes from
                // biz_past_payment_email_receipt.
                startActivity(Intent.createChooser(intent, getString(R.string.biz_past_payment_email_receipt)));
            }
        });
    }

    /**
     * Subclasses override this to use another layout with the same view ids.
     */
    protected int getLayout() {
        return R.layout.biz_past_payment;
    }

    /**
     * Redraws the items and totals from orderDetails; without an order nothing changes.
     */
    protected void updateView() {
        // mItemsLayout is null before the view exists, so calls made before then do nothing.
        if (orderDetails == null || mItemsLayout == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clearing first means repeated calls replace the rows instead of adding duplicates.
        mItemsLayout.removeAllViews();
        for (OrderItem item : orderDetails.getItems()) {
            // Tax is listed with the totals, not as an item.
            if (item.isTax()) {
                continue;
            }
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.table_order_item, mItemsLayout, false);
            FontUtils.setFontForChilds(row, FontUtils.Font.PROXIMA_REGULAR);
            ((TextView) row.findViewById(R.id.order_item_quantity)).setText(String.valueOf(item.getQuantity()));
            ((TextView) row.findViewById(R.id.order_item_name)).setText(item.getName());
            ((TextView) row.findViewById(R.id.order_item_price)).setText(formatPrice(item.getPrice() * item.getQuantity()));
            mItemsLayout.addView(row);
        }
        // The argument is read on every redraw, so both rows follow showSplit together.
        mSplitRows.setVisibility(getArguments().getBoolean(ARG_SHOW_SPLIT) ? View.VISIBLE : View.GONE);
        mSubTotalTv.setText(formatPrice(orderDetails.getSubTotal()));
        mTaxTv.setText(formatPrice(orderDetails.getTax()));
        // The total comes from getTotalBalance, not from summing the rows above.
        mTotalTv.setText(formatPrice(orderDetails.getTotalBalance()));
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(getString(R.string.biz_past_payment_title));
            if (canGoBack()) {
                getHeader().showBackButton(true, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getActivity().onBackPressed();
                    }
                });
            } else {
                // Without back, home stays available only while the order is still open.
                getHeader().showHomeButton(orderDetails == null || orderDetails.getStatus() == 0);
            }
        }
    }

    /**
     * Each non-tax item becomes a line such as "3 x name  " plus its line price, followed by the
     * table_total label and the total. Without an order the text is empty.
     */
    private String getReceiptText() {
        StringBuilder sb = new StringBuilder();
        if (orderDetails != null) {
            for (OrderItem item : orderDetails.getItems()) {
                if (!item.isTax()) {
                    sb.append(item.getQuantity()).append(" x ").append(item.getName()).append("  ")
                            .append(formatPrice(item.getPrice() * item.getQuantity())).append("\n");
                }
            }
            sb.append(getString(R.string.table_total)).append("  ").append(formatPrice(orderDetails.getTotalBalance()));
        }
        return sb.toString();
    }

    private static String formatPrice(float price) {
        // Always two decimals, rounded; the decimal separator follows the default locale, as set
        // by String.format.
        return StringUtils.getCurrency() + String.format("%.2f", price);
    }
}
