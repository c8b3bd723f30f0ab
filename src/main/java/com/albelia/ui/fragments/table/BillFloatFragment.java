/*
 * Reads the share and tip straight from the TableController singleton when the view is created, so
 * it shows whatever the controller held at that moment and does not refresh afterwards. The
 * payment methods arrive as a parcelable list argument, and each one becomes a plain TextView
 * built in code. Close removes this fragment through the fragment manager that holds it and tells
 * an OrderDetailsItemFragment parent to hide the container.
 */
package com.albelia.ui.fragments.table;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.data.PaymentMethod;
import com.albelia.data.TableController;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

/**
 * A panel floating over the bill: the user's share as TableController computed it for the chosen
 * stage (with the tip), and the payment methods it was given. Close removes it.
 */
public class BillFloatFragment extends BaseFragment {

    private static final String ARG_PAYMENTS = "payments";

    /**
     * The list may be null; handleCreateView then shows the placeholder row.
     */
    public static BillFloatFragment newInstance(ArrayList<PaymentMethod> payments) {
        BillFloatFragment frag = new BillFloatFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_PAYMENTS, payments);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.table_bill_float, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        TableController tc = TableController.getInstance();
        TextView share = (TextView) view.findViewById(R.id.bill_float_share);
        share.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
        // The share is the controller's total with tip, shown in the bold font so it stands out
        // from the tip line below it.
        share.setText(formatPrice(tc.getTotalWithTip()));
        ((TextView) view.findViewById(R.id.bill_float_tip)).setText(getString(R.string.table_tip) + " " + formatPrice(tc.getCurrTip()));

        LinearLayout methods = (LinearLayout) view.findViewById(R.id.bill_float_methods);
        ArrayList<PaymentMethod> payments = getArguments().getParcelableArrayList(ARG_PAYMENTS);
        // A null or empty list shows a single placeholder row instead of leaving the panel blank.
        if (payments == null || payments.isEmpty()) {
            methods.addView(newMethodView(getString(R.string.table_bill_float_no_methods)));
        } else {
            for (PaymentMethod method : payments) {
                methods.addView(newMethodView(method.getDisplayedName()));
            }
        }

        view.findViewById(R.id.bill_float_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a child fragment, getFragmentManager returns the parent's child manager,
                // which is the one OrderDetailsItemFragment used to add this panel.
                getFragmentManager().beginTransaction().remove(BillFloatFragment.this).commit();
                // Only an OrderDetailsItemFragment parent has a container to hide; under any other
                // host the fragment is just removed.
                if (getParentFragment() instanceof OrderDetailsItemFragment) {
                    ((OrderDetailsItemFragment) getParentFragment()).hideBillFloat();
                }
            }
        });
        return view;
    }

    private TextView newMethodView(String text) {
        TextView tv = new TextView(getActivity());
        // The padding is in pixels, 16 above and 16 below each row, not in dp.
        tv.setPadding(0, 16, 0, 16);
        tv.setTextColor(getResources().getColor(R.color.text_dark));
        tv.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        tv.setText(text);
        return tv;
    }

    /**
     * For example, 7.5 gives the currency symbol followed by 7.50.
     */
    private static String formatPrice(float price) {
        return StringUtils.getCurrency() + String.format("%.2f", price);
    }
}
