/*
 * Shows a thank-you line for the business and, when an id is present, the master order id, both
 * taken from the arguments set in newInstance. The business name comes from the plain string first
 * and from the Business parcelable's name only when that string is empty. OK sets RESULT_OK on the
 * host activity and finishes it, so an activity that started it for a result receives RESULT_OK.
 */
package com.albelia.ui.fragments.table;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;

/**
 * The confirmation after the table is closed: thanks for the visit and the order id. OK ends the
 * host activity with RESULT_OK.
 */
public class ConfirmationFragment extends BaseFragment {

    private static final String ARG_BIZ_NAME = "biz_name";
    private static final String ARG_BUSINESS = "business";
    private static final String ARG_MASTER_ORDER_ID = "master_order_id";

    /**
     * The bizName string takes priority; business is read only as a fallback when bizName is
     * empty.
     */
    public static ConfirmationFragment newInstance(String bizName, Business business, String masterOrderId, boolean withTipSectionSelected) {
        ConfirmationFragment frag = new ConfirmationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BIZ_NAME, bizName);
        args.putParcelable(ARG_BUSINESS, business);
        args.putString(ARG_MASTER_ORDER_ID, masterOrderId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.table_confirmation, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        String bizName = getArguments().getString(ARG_BIZ_NAME);
        Business business = getArguments().getParcelable(ARG_BUSINESS);
        // For example, a null bizName with a business named Cafe gives Cafe; with both missing,
        // the thanks text gets an empty string in place of the name.
        if (TextUtils.isEmpty(bizName) && business != null) {
            bizName = business.getName();
        }
        ((TextView) view.findViewById(R.id.confirmation_title)).setText(
                String.format(getString(R.string.table_confirmation_thanks), bizName == null ? "" : bizName));

        TextView order = (TextView) view.findViewById(R.id.confirmation_order);
        String masterOrderId = getArguments().getString(ARG_MASTER_ORDER_ID);
        // A null or empty id hides the row instead of filling the format with nothing.
        if (TextUtils.isEmpty(masterOrderId)) {
            order.setVisibility(View.GONE);
        } else {
            order.setText(String.format(getString(R.string.table_confirmation_order), masterOrderId));
        }

        TextView ok = (TextView) view.findViewById(R.id.confirmation_ok);
        ok.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so that it is delivered with the closing
                // activity.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
        return view;
    }
}
