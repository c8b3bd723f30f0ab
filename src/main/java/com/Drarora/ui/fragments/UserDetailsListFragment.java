/*
 * Extends the profile details screen by restyling its fonts and wiring up the logout and partners
 * entries. Tapping partners checks the network, shows the loader and fetches partner data on a
 * CancelableThread. Unless the thread is cancelled, it then hides the loader and switches to
 * PartnersFragment with the result on the UI thread.
 */
package com.Drarora.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Drarora.R;
import com.Drarora.api.GetPartners;
import com.Drarora.api.data.Partner;
import com.albelia.api.APIMethod;
import com.albelia.ui.fragments.profile.UserDetailsExpandFragment;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;

public class UserDetailsListFragment extends UserDetailsExpandFragment {

	public static UserDetailsListFragment newInstance() {
		return new UserDetailsListFragment();
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The parent class builds the view; this class only restyles it and attaches listeners.
		ViewGroup view = (ViewGroup) super.handleCreateView(inflater, container, savedInstanceState);
        // Every child is set bold first, then two entries are reset to regular, so this order must
        // be kept.
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_BOLD);
        ((TextView) view.findViewById(R.id.edit_my_profile_information)).setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
        ((TextView) view.findViewById(R.id.edit_payment_methods)).setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));

		view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogoutPopup();
			}
		});
		view.findViewById(R.id.partners).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!APIMethod.showNetworkNotAvailError(getActivity())) {
					showLoader(true);
					// A new thread is started for each tap that passes the network check.
					new GetPartnersThread(getActivity()).start();
				}
			}
		});
		return view;
	}

	private class GetPartnersThread extends CancelableThread {
		private Partner mPartner;
		private Context mContext;

		public GetPartnersThread(Context context) {
			super(context, false);
			mContext = context;
		}

		@Override
		public void run() {
			GetPartners method = new GetPartners(mContext);
			method.call();
			// The result is passed to PartnersFragment as is, without a null check here.
			mPartner = method.getResult();
			// When the thread was cancelled, no UI work is posted, so neither the loader nor the
			// current screen is changed here.
			if (!isCancelled() && mContext != null) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UserDetailsListFragment.this.showLoader(false);
						UserDetailsListFragment.this.switchFragment(PartnersFragment.newInstance(mPartner));
					}
				});
			}
			// Registers the method with the thread only after the call has returned.
			setCancelableMethod(method);
		}
	}

}
