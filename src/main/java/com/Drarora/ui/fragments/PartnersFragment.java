/*
 * Shows four text-and-link pairs taken from a Partner passed in the arguments. Tapping a link
 * opens it in a viewer app through an ACTION_VIEW intent. The layout's direct children are hidden
 * while the view is built, then shown once initButtons has filled them.
 */
package com.Drarora.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Drarora.R;
import com.Drarora.api.data.Partner;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.SafeOnClickListener;

public class PartnersFragment extends BaseFragment {

	/**
	 * Bundle key under which newInstance stores the Partner and initButtons reads it back.
	 */
	private static final String ARG_PARTNER = "partners";

	public static PartnersFragment newInstance(Partner partner) {
		PartnersFragment fragment = new PartnersFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PARTNER, partner);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().setTitle(R.string.partners);
		getHeader().showBackButton(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the loader that UserDetailsListFragment shows while it fetches partners,
				// before leaving.
				showLoader(false);
				getActivity().onBackPressed();
			}
		});
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_partners, container, false);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		// Hides every direct child until initButtons has set its text; the loop at the end of
		// initButtons shows them again.
		for(int i =0;i<view.getChildCount();i++){
			view.getChildAt(i).setVisibility(View.GONE);
		}
		initButtons(view);
		return view;
	}

	private void openUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("http://" + url));

		getActivity().startActivity(i);
	}

	private void initButtons(ViewGroup v) {
		// The Partner must have been stored by newInstance, because every field below is read from
		// it.
		final Partner partner = getArguments().getParcelable(ARG_PARTNER);

		TextView powered_text = (TextView) v.findViewById(R.id.powered_text);
		powered_text.setText(partner.getPoweredText());
		TextView powered_url = (TextView) v.findViewById(R.id.powered_url);
		powered_url.setText(partner.getPoweredUrl());
		powered_url.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				openUrl(partner.getPoweredUrl());
			}
		});


		TextView collaboration_text = (TextView) v.findViewById(R.id.collaboration_text);
		collaboration_text.setText(partner.getCollaborationText());
		TextView collaboration_url = (TextView) v.findViewById(R.id.collaboration_url);
		collaboration_url.setText(partner.getCollaborationUrl());
		collaboration_url.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				openUrl(partner.getCollaborationUrl());
			}
		});


		TextView chanbeer_text = (TextView) v.findViewById(R.id.chanbeer_text);
		chanbeer_text.setText(partner.getChanbeerText());
		TextView chanbeer_url = (TextView) v.findViewById(R.id.chanbeer_url);
		chanbeer_url.setText(partner.getChanbeerUrl());
		chanbeer_url.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				openUrl(partner.getChanbeerUrl());
			}
		});


		TextView rights_text = (TextView) v.findViewById(R.id.rights_text);
		rights_text.setText(partner.getRightsText());
		TextView rights_url = (TextView) v.findViewById(R.id.rights_url);
		rights_url.setText(partner.getRightsUrl());
		rights_url.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				openUrl(partner.getRightsUrl());
			}
		});
		
		// Shows the children hidden in handleCreateView, now that all four pairs are filled.
		for(int i =0;i<v.getChildCount();i++){
			v.getChildAt(i).setVisibility(View.VISIBLE);
		}
	}
}
