/*
 * Extends the shared business details screen with a book-a-table button and a bold navigate label.
 * The factory methods store the Business under "place" and optionally the skip-to-code and
 * self-order flags. The button reads "place" back from the arguments and opens the business
 * website in a WebViewDialog, but only when showNetworkNotAvailError returns false.
 */
package com.Drarora.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Drarora.R;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;
import com.albelia.ui.dialogs.WebViewDialog;
import com.albelia.ui.fragments.biz.BusinessDetailsFragment;
import com.albelia.utils.FontUtils;

public class DraroraBusinessDetailsFragment extends BusinessDetailsFragment {

	public static DraroraBusinessDetailsFragment newInstance(Business p) {
		DraroraBusinessDetailsFragment fragment = new DraroraBusinessDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable("place", p);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Each overload adds one more flag, and a shorter overload leaves the extra flags out of the
	 * bundle entirely.
	 */
	public static DraroraBusinessDetailsFragment newInstance(Business p, boolean skipToCodeFragment) {
		DraroraBusinessDetailsFragment fragment = new DraroraBusinessDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean("arg_skip_to_code", skipToCodeFragment);
		args.putParcelable("place", p);
		fragment.setArguments(args);
		return fragment;
	}

	public static DraroraBusinessDetailsFragment newInstance(Business p, boolean skipToCodeFragment,
			boolean clickedSelfOrder) {
		DraroraBusinessDetailsFragment fragment = new DraroraBusinessDetailsFragment();
		Bundle args = new Bundle();
		args.putBoolean("arg_skip_to_code", skipToCodeFragment);
		args.putBoolean("arg_goto_self_order", clickedSelfOrder);
		args.putParcelable("place", p);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The base view is built first; this class only looks up extra views in it, so both ids
		// must exist in the base layout.
		View v = super.handleCreateView(inflater, container, savedInstanceState);

		View bookATableBtn = v.findViewById(R.id.book_a_table_btn);
		bookATableBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!APIMethod.showNetworkNotAvailError(getActivity())) {
					// The business is read from the fragment arguments at click time, and its
					// website value is passed as the dialog's "html" extra.
					Business b = (Business) getArguments().getParcelable("place");
					Intent i = new Intent(getActivity(), WebViewDialog.class);
					i.putExtra("html", b.getWebsite());
					startActivity(i);
				}
			}
		});
		TextView navButton = (TextView) v.findViewById(R.id.navigate);
		navButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));

		return v;
	}

}
