/*
 * Customises the split-the-bill order details screen with a service-charge info icon and an X
 * button in the header. initAdditionalData hides the icon when the order has no description;
 * otherwise tapping it shows the description in ErrorDialog. addXButtonToHeader starts the header
 * with the X button. Tapping it goes home when mShouldNotGoToHome is false. Otherwise it notifies
 * the tab header and this fragment, flips the flag, and swaps between the home and X buttons.
 */
package com.Drarora.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.Drarora.R;
import com.albelia.data.OrderItem;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.table.SplitTheBillOrderDetailsFragment;

public class DraroraSplitTheBillOrderDetailsFragment extends
		SplitTheBillOrderDetailsFragment {

	/**
	 * The stage number is stored under "tab_to_open" in the arguments.
	 */
	public static SplitTheBillOrderDetailsFragment newInstance(int stageToOpen) {
		SplitTheBillOrderDetailsFragment frag = new DraroraSplitTheBillOrderDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("tab_to_open", stageToOpen);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	protected void initAdditionalData(View view, OrderItem order) {
		ImageView serviceCharge = (ImageView) view
				.findViewById(R.id.bills_service_charge);
		final String description = order.getDescription();
		// Both null and empty descriptions hide the icon, so the dialog never opens without text.
		if (description == null || description.equals("")) {
			serviceCharge.setVisibility(View.GONE);
		} else {
			serviceCharge.setVisibility(View.VISIBLE);
			serviceCharge.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ErrorDialog.show(getActivity(), "", description,
							getString(R.string.ok), "");
				}
			});
		}
	}

	@Override
	protected void addXButtonToHeader() {
		View.OnClickListener xButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mShouldNotGoToHome) {
					getHeader().gotoHome();
				} else {
					mTabHeaderView.onXHeaderButtonClicked();
					onXHeaderButtonClicked();
					// After the flip, false switches back to the home button and refreshes the
					// header. True keeps the X button with this same listener.
					mShouldNotGoToHome = !mShouldNotGoToHome;
					if (!mShouldNotGoToHome) {
						getHeader().showHomeButton(true, this);
						getHeader().showXButton(false, null);
						updateHeader();
					} else {
						getHeader().showHomeButton(false, null);
						getHeader().showXButton(true, this);
					}
				}
			}
		};

		getHeader().showHomeButton(false, null);
		getHeader().showXButton(true, xButtonClickListener);
	}

}
