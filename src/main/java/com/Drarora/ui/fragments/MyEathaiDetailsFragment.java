package com.Drarora.ui.fragments;

import android.os.Bundle;

import com.albelia.data.Reward;
import com.albelia.ui.fragments.WebViewFragment;

public class MyEathaiDetailsFragment extends WebViewFragment {

	public static final String ARG_OFFER_ID = "offer_id";
	public static final String ARG_OFFER_NAME = "offer_name";
	public static final String ARG_OFFER_TEXT = "offer_text";
	public static final String ARG_OFFER_LOGO = "offer_logo";

	public static MyEathaiDetailsFragment newInstance(Reward reward, String uri) {
		MyEathaiDetailsFragment fragment = new MyEathaiDetailsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_OFFER_ID, reward.getId());
		args.putString(ARG_OFFER_NAME, reward.getName());
		args.putString(ARG_OFFER_TEXT, reward.getText());
		args.putString(ARG_OFFER_LOGO, reward.getLogo());
		// getURL loads its page from the "uri" argument.
		args.putString("uri", uri);
		args.putString("title", reward.getName());
		fragment.setArguments(args);
		return fragment;
	}
	
	private Runnable mOnRedeemListener;
	/**
	 * The value stays 0 until a close URL is seen, so 0 means the page was left another way.
	 */
	private int mResultCode;
	
	public static final int RESULT_OK = 1;
	public static final int RESULT_PASSWORD = 2;
	
	public int getResult(){
		return mResultCode;
	}
	
	public void setOnRedeemListener(Runnable onRedeem){
		mOnRedeemListener = onRedeem;
	}
	
	@Override
	protected String getURL() {
		return getArguments().getString("uri");
	}
	
	@Override
	protected boolean handleRedirect(String url) {
		// Only these exact strings are intercepted and return true; any other URL returns false.
		if(url.equals("app://close.address")){

			if(mOnRedeemListener != null){
				// The callback runs before mResultCode is set, so getResult still returns the
				// earlier value inside it.
				mOnRedeemListener.run();
			}
			mResultCode = RESULT_OK;
			getActivity().onBackPressed();
			return true;
		}else if(url.equals("app://close.address2")){
			
			if(mOnRedeemListener != null){
				mOnRedeemListener.run();
			}
			mResultCode = RESULT_PASSWORD;
			getActivity().onBackPressed();
			return true;
		}
		return false;
	}

}
