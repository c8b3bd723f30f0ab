/*
 * Shows the user's balance and coupon history and lets them redeem a coupon code. loadContent
 * fetches coupons and balance on a worker thread, showing the spinner and disabling the redeem
 * button. onLoadContentDone then fills in the amount and the list on the UI thread. The redeem
 * button opens an EditTextDialog for a result, and on OK the entered code goes to redeem. redeem
 * calls AddCoupon off the UI thread, shows the returned message, and reloads content when the
 * error code is 0.
 */
package com.Drarora.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Drarora.R;
import com.Drarora.api.GetCouponStats;
import com.Drarora.api.data.Coupon;
import com.albelia.api.methods.user.AddCoupon;
import com.albelia.api.methods.user.GetUserBalance;
import com.albelia.data.UserBalance;
import com.albelia.ui.dialogs.EditTextDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.dialogs.MessageDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;

import java.util.ArrayList;

public class DraroraAccountBalanceFragment extends BaseFragment {

	/**
	 * Progress view that loadContent shows and its UI task hides when results arrive.
	 */
	private View mLoadCoupnsProgress;
	private ListView mCouponList;
	private TextView mBalance;

	public static DraroraAccountBalanceFragment newInstance() {
		DraroraAccountBalanceFragment fragment = new DraroraAccountBalanceFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated unattached, and the regular font is applied to all children first;
		// the amount and redeem button are then switched to bold on top of it. loadContent runs at
		// the end, so every view it touches must already be looked up.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_account_balance, container,
				false);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		mBalance = (TextView) view.findViewById(R.id.amount);
		mBalance.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		mRedeemBtn = (TextView) view.findViewById(R.id.redeem);
		mRedeemBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		mRedeemBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showRedeemedPopUp();
			}
		});
		mCouponList = (ListView) view.findViewById(R.id.list);
		mLoadCoupnsProgress = view.findViewById(R.id.load_coupon_progress);
		loadContent();
		return view;
	}

	/**
	 * Disabled by loadContent and enabled again in onLoadContentDone, so it can only be tapped
	 * between loads.
	 */
	private TextView mRedeemBtn;

	private void showRedeemedPopUp() {
		// The dialog takes its prompt, button labels and input type as extras. Its typed text
		// comes back in the "value" extra that onActivityResult reads.
		Intent i = new Intent(getActivity(), EditTextDialog.class);
		i.putExtra("message", getString(R.string.redeem_cupon));
		i.putExtra("right_button", getString(R.string.ok));
		i.putExtra("left_button", getString(R.string.cancel_btn));
		i.putExtra("input_type", InputType.TYPE_CLASS_TEXT);
		startActivityForResult(i, REDEEM_DIALOG_RESULT);
	}

	/**
	 * Request codes that tell onActivityResult which dialog returned: 1 for the message shown
	 * after a coupon is added, 2 for the code-entry dialog.
	 */
	private static final int REQUEST_COUPON_ADDED = 1;
	private static final int REDEEM_DIALOG_RESULT = 2;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Any return from the coupon-added message triggers a reload, whatever its resultCode.
		case REQUEST_COUPON_ADDED:
			loadContent();
			break;
		case REDEEM_DIALOG_RESULT:
			// Cancelling the code dialog does nothing; only RESULT_OK reads the entered code.
			if (Activity.RESULT_OK == resultCode) {
				final String couponCode = data.getStringExtra("value");
				redeem(couponCode);
			}
			break;
		}

	}

	private void redeem(final String couponCode) {
		// AddCoupon.call runs on a plain worker thread, and its results are posted back to the UI
		// with runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final AddCoupon mMethod = new AddCoupon(getActivity(), couponCode);
				mMethod.call();
				final String msg = mMethod.getReturnString();

				// getActivity is null once the fragment is detached, and in that case nothing is
				// posted.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoader(false);
							// The message is the server's return string with an empty title, shown
							// whether or not the call succeeded.
							ErrorDialog.show(getActivity(), "", msg, getString(R.string.ok), null);
						}
					});
					// An error code of 0 counts as success and triggers a reload. The reload is
					// posted as a separate UI task, queued after the dialog task.
					if (mMethod.getErrorCode() == 0) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadContent();
							}
						});

					}
				}
			}
		}).start();

	}

	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().setTitle(getString(R.string.balance));
		getHeader().showBackButton(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	private void loadContent() {
		// Touches views, so it runs on the UI thread; it is called from handleCreateView,
		// onActivityResult and a runOnUiThread task.
		mLoadCoupnsProgress.setVisibility(View.VISIBLE);
		mRedeemBtn.setEnabled(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The two requests run one after the other on the same worker thread. Both finish
				// before a single UI task applies both results.
				final GetCouponStats getCouponStats = new GetCouponStats(getActivity());
				getCouponStats.call();

				final GetUserBalance getUserBalance = new GetUserBalance(getActivity());
				getUserBalance.call();

				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mLoadCoupnsProgress.setVisibility(View.GONE);
							onLoadContentDone(getCouponStats.getResult(), getUserBalance.getResult());
						}
					});
				}
			}
		}).start();

	}

	private void onLoadContentDone(ArrayList<Coupon> coupons, UserBalance ub) {
		mRedeemBtn.setEnabled(true);
		// The balance text is the currency prefix from StringUtils joined directly to the balance
		// value, with no space between.
		mBalance.setText(StringUtils.getCurrency() + String.valueOf(ub.getCurrentBalance()));
		// Each load replaces the previous adapter with a new one.
		mCouponList.setAdapter(new CouponsListAdapter(getActivity(), coupons));
	}

	/**
	 * An error shows an ErrorDialog. Success with a non-empty message opens a MessageDialog under
	 * REQUEST_COUPON_ADDED, whose return triggers a reload. Success with an empty message does
	 * nothing.
	 */
	private void onRedeemDone(String message, boolean hasError) {
		if (hasError) {
			ErrorDialog.show(getActivity(), getString(R.string.error), message,
					getString(R.string.ok), null);
		} else {
			if (!TextUtils.isEmpty(message)) {
				Intent i = new Intent(getActivity(), MessageDialog.class);
				i.putExtra("title", getString(R.string.redeem_credit));
				i.putExtra("message", message);
				i.putExtra("button", getString(R.string.ok));
				startActivityForResult(i, REQUEST_COUPON_ADDED);
			}
		}
	}

	/**
	 * One row per coupon showing its name, value and formatted date; item IDs are simply the
	 * positions.
	 */
	private class CouponsListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ArrayList<Coupon> mCoupons;
		/**
		 * Row text size in dip: 14 by default, or 13 when the display is narrower than 500 pixels,
		 * so a 480-pixel-wide screen gets 13.
		 */
		private float mFontSize = 14;

		public CouponsListAdapter(Context c, ArrayList<Coupon> coupons) {
			mInflater = LayoutInflater.from(c);
			mCoupons = coupons;

			// smaller text on narrow screens
			WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
			if (wm.getDefaultDisplay().getWidth() < 500) {
				mFontSize = 13;
			}
		}

		@Override
		public int getCount() {
			return mCoupons.size();
		}

		@Override
		public Object getItem(int position) {
			return mCoupons.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated, given their font and size once, and their text views cached
			// in a ViewHolder tag. Recycled rows reuse the tag, so only the three texts are set.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_myeathai_coupon, null);
				FontUtils.setFontForChilds((ViewGroup) convertView, FontUtils.Font.PROXIMA_REGULAR);
				holder = new ViewHolder();
				holder.mName = (TextView) convertView.findViewById(R.id.name);
				holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
				holder.mValue = (TextView) convertView.findViewById(R.id.value);
				holder.mValue.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
				holder.mDate = (TextView) convertView.findViewById(R.id.date);
				holder.mDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Coupon coupon = mCoupons.get(position);
			holder.mName.setText(coupon.getName());
			holder.mValue.setText(coupon.getValue());
			holder.mDate.setText(coupon.getDate());
			return convertView;
		}

		private class ViewHolder {
			TextView mName;
			TextView mValue;
			TextView mDate;
		}
	}

}
