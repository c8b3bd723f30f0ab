/*
 * Extends the inherited home screen with a book-a-table button, a rewards panel and a birthday
 * prompt shown at most once. On view creation, if the "is_birthday_popup_shown" flag is unset and
 * the network is up, it fetches the user details. If no date of birth is stored, it sets the flag
 * and opens a yes/no dialog for a result. An OK answer fetches the details again and opens
 * MainActivity on its edit screen. The rewards panel takes its counts from preferences and is
 * refreshed on the UI thread from both initWidget and onResume.
 */
package com.Drarora.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Drarora.R;
import com.Drarora.api.data.DraroraHomeBenefit;
import com.albelia.Pref;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.RewardListActivity;
import com.albelia.ui.SplashActivity;
import com.albelia.ui.dialogs.WebViewDialog;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

import org.json.JSONObject;

public class DraroraHomeFragment extends HomeFragment {

	/**
	 * This request code routes the yes/no dialog's answer back to onActivityResult.
	 */
	private static final int REQUEST_BIRTHDAY_POPUP = 123;
	/**
	 * It is set in initWidget, and updateWidget and showRewardsLoader depend on it being set
	 * first.
	 */
	private ViewGroup mRewardPanel;

	public static DraroraHomeFragment newInstance(UserDetails ud,
			String userProgress) {
		DraroraHomeFragment frag = new DraroraHomeFragment();
		Bundle args = new Bundle();
		args.putParcelable("user_details", ud);
		args.putString("user_progress", userProgress);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the birthday prompt's result is handled here; any other request code goes to the
		// parent.
		switch (requestCode) {
		case REQUEST_BIRTHDAY_POPUP:
			// Only an OK result leads to profile editing; cancelling does nothing.
			if (resultCode == Activity.RESULT_OK) {
				moveToEditUserDetails();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent builds the view, which must contain home_book_a_table for initBookATable to
		// find it.
		ViewGroup view = (ViewGroup) super.handleCreateView(inflater,
				container, savedInstanceState);
		initBookATable(view);

		if (!Pref.getPrefBoolean("is_birthday_popup_shown")) {
			// The details are fetched only when this call reports no network error.
			if (!APIMethod.showNetworkNotAvailError(getActivity())) {
				new CustomAsyncTask(new GetUserDetails(getActivity()),
						new CustomAsyncTask.DoneListener() {

							@Override
							public void onDone(APIMethod result) {
								String birthday = ((GetUserDetails) result)
										.getResult().getDateOfBirth();
								// A null or empty date of birth means the prompt is wanted. A
								// stored date sets the flag so the lookup is skipped on later
								// visits.
								boolean showPopup = true;
								if (birthday != null && !birthday.isEmpty()) {
									showPopup = false;
									Pref.setPrefBoolean(
											"is_birthday_popup_shown",
											true);
								}
								// When the user came from the browse app, the flag stays unset, so
								// the check runs again on a later visit. Otherwise the flag is
								// written before the dialog opens, so the prompt does not repeat
								// even if dismissed.
								if (showPopup && !mIsCameFromBrowseApp) {
									Pref.setPrefBoolean(
											"is_birthday_popup_shown",
											true);
									showBirthdayPopup();
								}
							}
						}).execute();
			}

		}

		TextView myRewardsText = (TextView) view.findViewById(R.id.my_rewards_home);
		myRewardsText.setTypeface(FontUtils.getFont(getActivity(),
				FontUtils.Font.PROXIMA_BOLD));
		return view;
	}

	/**
	 * Tapping the button fetches fresh user details behind a loader before building the booking
	 * URL from them.
	 */
	private void initBookATable(View view) {

		view.findViewById(R.id.home_book_a_table).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!APIMethod.showNetworkNotAvailError(getActivity())) {
							Analytics.sendEvent("Reservations");

							// The loader stays up until onDone hides it.
							showLoader(true);
							new CustomAsyncTask(new GetUserDetails(
									getActivity()),
									new CustomAsyncTask.DoneListener() {

										@Override
										public void onDone(APIMethod result) {
											showLoader(false);
											UserDetails ud = ((GetUserDetails) result)
													.getResult();
											openBookATablePopup(ud);
										}
									}).execute();
						}
					}
				});
	}

	private void openBookATablePopup(UserDetails ud) {
		// The parameters are joined with "&", so the page content value is expected to already
		// carry a query string. A first name "Mary Ann" is appended as "&firstName=Mary%20Ann".
		String url = getPageContentValue("Book-a-Table");

		StringBuilder urlSB = new StringBuilder(url);
		urlSB.append("&");
		urlSB.append("firstName=");
		urlSB.append(Uri.encode(ud.getFirstName()));
		urlSB.append("&");
		urlSB.append("lastName=");
		urlSB.append(Uri.encode(ud.getLastName()));
		urlSB.append("&");
		urlSB.append("emailAddress=");
		urlSB.append(Uri.encode(ud.getUsername()));

		Intent intent = new Intent(getActivity(), WebViewDialog.class);
		// The finished URL goes to WebViewDialog under the "html" extra.
		intent.putExtra("html", urlSB.toString());
		startActivity(intent);
	}

	/**
	 * The dialog is started for a result, so its answer arrives in onActivityResult under
	 * REQUEST_BIRTHDAY_POPUP.
	 */
	private void showBirthdayPopup() {
		Intent intent = new Intent(getActivity(), YesNoDialog.class);
		intent.putExtra("message", getString(R.string.birthday_popup_text));
		intent.putExtra("yes_button", getString(R.string.ok));
		intent.putExtra("no_button", getString(R.string.cancel));
		startActivityForResult(intent, REQUEST_BIRTHDAY_POPUP);
	}

	/**
	 * The details are fetched again so MainActivity receives current data under "params", along
	 * with a start_screen value of 16.
	 */
	private void moveToEditUserDetails() {
		showLoader(true);
		new CustomAsyncTask(new GetUserDetails(getActivity()),
				new CustomAsyncTask.DoneListener() {

					@Override
					public void onDone(APIMethod result) {
						showLoader(false);
						Intent intent = new Intent(getActivity(),
								MainActivity.class);
						intent.putExtra("start_screen", 16);
						UserDetails ud = ((GetUserDetails) result).getResult();
						intent.putExtra("params", ud);
						startActivity(intent);
						// This runs right after startActivity so the slide animations apply to
						// that transition.
						getActivity().overridePendingTransition(
								R.anim.slide_in, R.anim.slide_out);
					}
				}).execute();
	}

	/**
	 * The panel's last child acts as the loader and every other child gets the opposite
	 * visibility. With four children, show=true hides children 0 to 2 and shows child 3.
	 */
	private void showRewardsLoader(boolean show) {
		for (int i = 0; i < mRewardPanel.getChildCount() - 1; i++) {
			mRewardPanel.getChildAt(i).setVisibility(
					!show ? View.VISIBLE : View.GONE);
		}
		mRewardPanel.getChildAt(mRewardPanel.getChildCount() - 1)
				.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void updateWidget() {
		// This is called from onResume and initWidget, and returns when no activity is attached,
		// since the UI thread and resources come from it.
		if (getActivity() == null) {
			return;
		}

		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TextView stepsCount = (TextView) mRewardPanel
						.findViewById(R.id.steps_count);
				stepsCount.setTypeface(FontUtils.getFont(getActivity(),
						FontUtils.Font.PROXIMA_BOLD));
				TextView stepsText = (TextView) mRewardPanel
						.findViewById(R.id.steps_text);

				TextView voucherStepsCount = (TextView) mRewardPanel
						.findViewById(R.id.voucher_steps_count);
				voucherStepsCount.setTypeface(FontUtils.getFont(getActivity(),
						FontUtils.Font.PROXIMA_BOLD));
				TextView voucherText = (TextView) mRewardPanel
						.findViewById(R.id.voucher_text);

				TextView totalRewards = (TextView) mRewardPanel
						.findViewById(R.id.reward_counter);
				totalRewards.setTypeface(FontUtils.getFont(getActivity(),
						FontUtils.Font.PROXIMA_BOLD));

				// On screens 480 pixels wide or less, the text margin shrinks to 15dp and the icon
				// is set to 100dp wide.
				if (ViewUtils.getScreenWidth(getActivity()) <= 480) {
					View textPart = mRewardPanel
							.findViewById(R.id.reward_panel_text);
					LinearLayout.LayoutParams textParams = (LinearLayout.LayoutParams) textPart
							.getLayoutParams();
					textParams.leftMargin = ViewUtils.dipToPixels(
							getActivity(), 15);
					textPart.setLayoutParams(textParams);

					View iconPart = mRewardPanel
							.findViewById(R.id.reward_panel_icon);
					LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) iconPart
							.getLayoutParams();
					iconParams.width = ViewUtils.dipToPixels(getActivity(), 100);
					iconPart.setLayoutParams(iconParams);
				}

				// The placeholder values are written first, so they stay on screen if the stored
				// data cannot be read below.
				stepsCount.setText("0");
				stepsText.setText("more steps to your next reward");

				voucherStepsCount.setText("39");
				voucherText.setText("more steps to enlightenment");

				totalRewards.setText("0");

				DraroraHomeBenefit enlightenment, rewards;
				int totalBenefits;
				// A missing preference or invalid JSON in any of the three values returns early,
				// leaving the placeholders.
				try {
					String entRewardStr = Pref
							.getPrefString("enlightenment");

					enlightenment = new DraroraHomeBenefit(new JSONObject(
							entRewardStr));

					String rewardStr = Pref
							.getPrefString("rewards");
					rewards = new DraroraHomeBenefit(new JSONObject(rewardStr));

					totalBenefits = Pref
							.getPrefInt("totalBenefits");
				} catch (Exception e) {
					return;
				}

				// Each field is guarded on its own, so one failing getter does not stop the others
				// from being filled.
				try {
					stepsCount.setText(String.valueOf(rewards.getNextStep()));
				} catch (Exception e) {
				}

				try {
					stepsText.setText(rewards.getText());
				} catch (Exception e) {
				}

				try {
					voucherStepsCount.setText(String.valueOf(enlightenment
							.getNextStep()));
				} catch (Exception e) {
				}

				try {
					voucherText.setText(enlightenment.getText());
				} catch (Exception e) {
				}

				try {
					totalRewards.setText(String.valueOf(totalBenefits));
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	protected void initWidget(ViewGroup view) {
		// The panel must be found before updateWidget runs at the end of this method.
		mRewardPanel = (ViewGroup) view.findViewById(R.id.reward_panel);

		mRewardPanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A logged-in user goes to the rewards list. Otherwise the splash screen opens and
				// this activity finishes.
				if (!APIMethod.showNetworkNotAvailError(getActivity())) {
					if (Pref.getPrefBoolean("is_looged_in")) {
						Intent intent = new Intent(getActivity(),
								RewardListActivity.class);
						Analytics.sendEvent("Rewards");
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(
								R.anim.slide_up,
								android.R.anim.fade_out);
					} else {
						Intent intent = new Intent(getActivity(),
								SplashActivity.class);
						getActivity().startActivity(intent);
						getActivity()
								.overridePendingTransition(
										android.R.anim.fade_in,
										android.R.anim.fade_out);
						getActivity().finish();
					}
				}
			}
		});

		// The panel is filled at once; onResume refreshes it when the user returns.
		updateWidget();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateWidget();
	}
}
