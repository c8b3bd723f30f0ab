/*
 * Shows the code a diner gets after checking in at a business, with the business name, optional
 * reward pages and an optional pickup call button, and then waits for the matching order to open.
 * Arguments built by newInstance drive handleCreateView, which lays out the screen in a fixed
 * order because later visibility steps read what earlier steps set. While the screen is resumed, a
 * background thread polls order details. Once the order reaches status 0 or 2, it moves on to the
 * invoice (quick pay), the open-table menu or the table screen. The continue and change-location
 * buttons instead run one-off lookups behind a loader dialog, and the nested BenefitFragment pages
 * let the user redeem or cancel each reward through a background API call.
 */
package com.albelia.ui.fragments.dinein;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.albelia.Logger;
import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.APIPostMethod;
import com.albelia.api.methods.reward.CancelBenefit;
import com.albelia.api.methods.reward.RegisterBenefit;
import com.albelia.api.methods.table.DoPostCategoriesDetails;
import com.albelia.api.methods.table.GetOrderDetails;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.Business;
import com.albelia.data.Categories;
import com.albelia.data.OrderDetails;
import com.albelia.data.Reward;
import com.albelia.data.TableController;
import com.albelia.stats.Analytics;
import com.albelia.ui.MainActivity;
import com.albelia.ui.OrderTrackerController;
import com.albelia.ui.dialogs.BaseLoader;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.biz.BusinessListPagerFragment;
import com.albelia.ui.fragments.table.OpenTableMenuFragment;
import com.albelia.ui.views.IndicatorsView;
import com.albelia.utils.CancelableThread;
import com.albelia.utils.FontUtils;
import com.albelia.utils.ViewUtils;

import java.util.ArrayList;

/**
 * Shares state between threads and callbacks: the poller and loader, which onPause tears down, and
 * mOpenTableOrder and mMenuCategories, which background results set and navigation later reads.
 */
public class CodeFragment extends BaseFragment {

	protected static final String ARG_REWARDS = "rewards";
	protected static final String ARG_SHOW_TEXT = "show_text";
	protected static final String ARG_CODE = "code";
	protected static final String ARG_BUSINESS = "business";
	protected static final String ARG_SHOW_CHANGE = "show_change";
	protected static final String ARG_PICKUP_NUMBER = "pickup_number";
	/**
	 * Decides whether the header shows a home or a back button, and whether back uses the
	 * slide-back animation.
	 */
	protected static final String ARG_IS_CAME_FROM_HOME_SCREEN = "is_came_from_home_screen";
	protected static final String ARG_IS_PICKUP = "is_pick_up";

	/**
	 * A new poller is created on each onResume and cancelled and cleared on onPause, so at most
	 * one poller runs while the screen is visible.
	 */
	private CheckOrderReadyThread mCheckOrderReadyThread;
	/**
	 * The loader currently shown by checkForOpenTable or checkSwitchLocation. onPause dismisses
	 * it, and each loader posts its result only while isShowing(), so a paused screen does not
	 * navigate from a stale lookup.
	 */
	private BaseLoader mCheckLoader;
	/**
	 * Set only when checkSwitchLocation finds an order with a non-zero id. A later onResume then
	 * skips polling and goes straight to the table flow unless this is quick pay.
	 */
	private OrderDetails mOpenTableOrder;
	/**
	 * Read in handleCreateView from the CodeScreenLauncher key, which newInstance does not write,
	 * so it stays false unless the caller adds that argument.
	 */
	protected boolean isQuickPay;
	private String mPickupNumber;
	/**
	 * Prefetched menu categories. The value stays null until the prefetch succeeds, and
	 * moveToOpenTableMenuFragment fetches them again while it is still null.
	 */
	private Categories mMenuCategories;

	public static CodeFragment newInstance(String code, boolean isFromHomeScreen, String showText,
			ArrayList<Reward> rewards, boolean showChange, Business business) {

		// Overload with no phone number, so the screen is built as a normal, non-pickup check-in.
		return newInstance(code, isFromHomeScreen, showText, rewards, showChange, business, null);
	}

	/**
	 * Packs every value into the argument bundle so it survives fragment re-creation. A non-empty
	 * phoneNumber marks a pickup order, and only then are ARG_PICKUP_NUMBER and ARG_IS_PICKUP
	 * written, so for null or "" later reads get null and false. The analytics property is sent
	 * here, once per instance built rather than once per view.
	 */
	public static CodeFragment newInstance(String code, boolean isCameFromHomScreen, String showText,
			ArrayList<Reward> rewards, boolean showChange, Business business, String phoneNumber) {

		CodeFragment f = new CodeFragment();
		Bundle args = new Bundle();

		args.putParcelable(ARG_BUSINESS, business);
		args.putString(ARG_CODE, code);
		args.putString(ARG_SHOW_TEXT, showText);
		args.putParcelableArrayList(ARG_REWARDS, rewards);
		args.putBoolean(ARG_SHOW_CHANGE, showChange);
		args.putBoolean(ARG_IS_CAME_FROM_HOME_SCREEN, isCameFromHomScreen);
		boolean isPickUp = false;
		if (!TextUtils.isEmpty(phoneNumber)) {
			args.putString(ARG_PICKUP_NUMBER, phoneNumber);
			isPickUp = true;
			args.putBoolean(ARG_IS_PICKUP, isPickUp);
		}
		sendAnalyticEvent(isPickUp);
		f.setArguments(args);

		return f;
	}

	protected int getLayoutId() {
		return R.layout.frag_code;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
		isQuickPay = getArguments().getBoolean(CodeScreenLauncher.PARAM_IS_QUICK_PAY);

		if (getBooleanRes(R.bool.all_text_bold_code_screen)) {
			FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_BOLD);
		} else {
			FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

		}

		Pref.setPrefBoolean("first_time_ratebiz", true);

		// A null pickup number keeps the pickup row hidden and skips the call-to-action text
		// further down.
		mPickupNumber = getArguments().getString(ARG_PICKUP_NUMBER);
		String code = getArguments().getString(ARG_CODE);

		TextView codeTV = (TextView) view.findViewById(R.id.code);
		codeTV.setText(code);
		if (getResources().getBoolean(R.bool.code_bold)) {
			codeTV.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
		} else {
			codeTV.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
		}
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(getArguments().getString(ARG_SHOW_TEXT));

		initContinueButton(view);
		Business b = getArguments().getParcelable(ARG_BUSINESS);

		// Categories are prefetched only when this build has the open-table menu, so the later
		// move to the menu can usually reuse them without another request.
		if (getBooleanRes(R.bool.is_open_table_menu_exist)) {
			initCategoriesToMenu(b);
		}

		initChangeLayout(view, b);
		// Each code screen starts with is_table_open cleared; only moveToInvoice may set it back
		// to true.
		Pref.setPrefBoolean("is_table_open", false);
		((LinearLayout) view.findViewById(R.id.pickup)).setVisibility(View.GONE);
		if (mPickupNumber != null) {
			initPickup(view);
		}

		// With at least one reward, the pager and its indicators are set up; with a null or empty
		// list, changeLayout restyles the code area instead.
		ArrayList<Reward> rewards = getArguments().getParcelableArrayList(ARG_REWARDS);
		if (rewards != null && !rewards.isEmpty()) {
			initRewards(view, rewards);
		} else {
			changeLayout(view);
		}

		// This must run after initRewards, because it checks whether setDivIndicator already
		// showed the many-rewards divider before it shows the single divider.
		setDivByShowChange(view);

		// This runs after setDivByShowChange, so for pickup orders the bottom divider is shown
		// even when the change-location settings hid it.
		if (mPickupNumber != null) {
			view.findViewById(R.id.bottom_div).setVisibility(View.VISIBLE);
			String textPickup = getResources().getString(R.string.call_now_to_place_your_order);
			SpannableStringBuilder sb = setColorText(textPickup);
			((TextView) view.findViewById(R.id.pickup_text_view)).setText(sb);
		}
		// getBoolean on ARG_IS_PICKUP returns false when newInstance did not write that key.
		Analytics.sendGotCodeEvent(b.isQuickPaySupported(), getArguments().getBoolean(ARG_IS_PICKUP));
		return view;
	}

	private void initContinueButton(ViewGroup view) {
		TextView continueButton = (TextView) view.findViewById(R.id.btn_continue);
		continueButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BUTTON_FONT));
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!APIMethod.showNetworkNotAvailError(getActivity())) {
					// The hosting activity must implement OrderTrackerController. If it already
					// holds a non-zero order id and this is not quick pay, the user goes straight
					// to the menu or table screen; otherwise checkForOpenTable makes a fresh order
					// lookup to decide.
					if (((OrderTrackerController) getActivity()).getOrderId() != 0 && !isQuickPay) {
						if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
							moveToOpenTableMenuFragment();
						} else {
							startTableFragment();
						}
					} else {
						checkForOpenTable();
					}
				}
			}
		});

	}

	/**
	 * Labels the change-location control with the business name, as not_in text plus " Cafe?" for
	 * a business named Cafe. A tap, when there is network, checks whether a table is already open
	 * before letting the user leave.
	 */
	protected void initChangeLayout(ViewGroup view, Business b) {
		TextView changeText = (TextView) view.findViewById(R.id.change_text);
		View changeLocation = view.findViewById(R.id.btn_change);
		changeText.setText(getString(R.string.not_in) + " " + b.getName() + "?");
		changeLocation.setVisibility(View.VISIBLE);
		changeLocation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!APIMethod.showNetworkNotAvailError(getActivity())) {
					checkSwitchLocation();
				}
			}
		});
	}

	/**
	 * Fetches the categories for the checked-in business in the background. The callback first
	 * clears mMenuCategories, so a response with a non-zero error code leaves it null rather than
	 * keeping an older value.
	 */
	private void initCategoriesToMenu(Business business) {
		DoPostCategoriesDetails apiPostMethod = new DoPostCategoriesDetails(getActivity(), business.getId());
		CustomAsyncTask myAsuncTask = new CustomAsyncTask(apiPostMethod, new CustomAsyncTask.DoneListener() {
			@Override
			public void onDone(APIMethod result) {
				mMenuCategories = null;
				if (result.getErrorCode() == 0) {
					DoPostCategoriesDetails details = (DoPostCategoriesDetails) result;
					mMenuCategories = details.getCategories();
				}
			}
		});

		myAsuncTask.execute(new String[0]);
	}

	@Override
	public void onResume() {
		super.onResume();
		// If checkSwitchLocation found an open order and this is not quick pay, the screen
		// navigates right away. Otherwise a new poller starts, which onPause cancels.
		if (mOpenTableOrder != null && !isQuickPay) {
			if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
				moveToOpenTableMenuFragment();
			} else {
				startTableFragment();
			}
		} else {
			mCheckOrderReadyThread = new CheckOrderReadyThread(getActivity());
			mCheckOrderReadyThread.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the poller keeps it from navigating after the screen has left, and dismissing
		// the loader stops its isShowing() check from posting a result.
		if (mCheckOrderReadyThread != null) {
			mCheckOrderReadyThread.cancel();
			mCheckOrderReadyThread = null;
		}
		if (mCheckLoader != null) {
			mCheckLoader.dismiss();
			mCheckLoader = null;
		}
	}

	@Override
	public boolean hasCustomAnimOnBackPressed() {
		boolean res = false;
		// Only when the screen was not opened from home and is still attached does it apply the
		// slide-back transition and return true. From the home screen it returns false and leaves
		// the default animation.
		if (!getArguments().getBoolean(ARG_IS_CAME_FROM_HOME_SCREEN) && getActivity() != null) {
			getActivity().overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
			res = true;
		}
		return res;
	}

	@Override
	protected void updateHeader() {
		if (getHeader() != null) {
			getHeader().clear();
			Business business = getArguments().getParcelable(ARG_BUSINESS);
			getHeader().setTitle(business.getName());
			if (getArguments().getBoolean(ARG_IS_CAME_FROM_HOME_SCREEN)) {
				getHeader().showHomeButton(true);
			} else {
				getHeader().showBackButton(true, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// is_table_open is cleared before leaving, so the previous screen does not
						// see a table as open.
						Pref.setPrefBoolean("is_table_open", false);
						getActivity().onBackPressed();
					}
				});
			}
		}
	}

	/**
	 * Static so that newInstance can call it before any instance has its arguments.
	 */
	protected static void sendAnalyticEvent(boolean isPickUp) {
		if (isPickUp) {
			Analytics.sendProfilePropertiesOpenTablePickup();
		} else {
			Analytics.sendProfilePropertiesOpenTableNormal();
		}
	}

	/**
	 * The restyle used when there are no rewards. The top divider is made INVISIBLE so it keeps
	 * its space, both top margins come from integer resources in dp converted to pixels, and the
	 * code gets the no-rewards background.
	 */
	protected void changeLayout(View view) {
		view.findViewById(R.id.top_div).setVisibility(View.INVISIBLE);
		TextView codeTV = (TextView) view.findViewById(R.id.code);
		TextView textTV = (TextView) view.findViewById(R.id.text);
		ViewGroup.MarginLayoutParams paramscodeTV = (ViewGroup.MarginLayoutParams) codeTV.getLayoutParams();
		paramscodeTV.topMargin = ViewUtils.dpToPixels(getActivity(),
				getIntegerRes(R.integer.code_page_code_top_margin));
		codeTV.setLayoutParams(paramscodeTV);

		ViewGroup.MarginLayoutParams paramsTextTv = (ViewGroup.MarginLayoutParams) textTV.getLayoutParams();
		paramsTextTv.topMargin = ViewUtils.dpToPixels(getActivity(),
				getIntegerRes(R.integer.code_page_top_text_margin));
		textTV.setLayoutParams(paramsTextTv);
		int color = getResources().getColor(R.color.code_bg_no_rewards);
		codeTV.setBackgroundColor(color);
	}

	/**
	 * Polls GetOrderDetails (built with 0 and 0L each round) until the result has status 0 or 2,
	 * or until the thread is cancelled.
	 */
	private class CheckOrderReadyThread extends CancelableThread {
		private GetOrderDetails mGetOrderDetails;

		public CheckOrderReadyThread(Context context) {
			super(context, false);
		}

		@Override
		public void run() {
			// The default of 4000 ms applies when "QuickPayInterval" is missing or does not parse
			// as a number.
			int pollingInterval = 4000;
			boolean shouldCheckGetOrderDetails = true;
			// Poolling for order details for open tabble request
			try {
				// The cast applies to the parsed float before the multiplication, so fractional
				// seconds are dropped: "2.5" gives 2 * 1000 = 2000 ms, and "0.5" gives 0, which
				// means polling with no pause.
				pollingInterval = (int) Float.parseFloat(getAppStringValue("QuickPayInterval")) * 1000;
			} catch (Exception ignored) {

			}
			while (!isCancelled() && shouldCheckGetOrderDetails) {
				mGetOrderDetails = new GetOrderDetails(getActivity(), 0, 0L);
				mGetOrderDetails.call();
				// A null result or any other status counts as not ready and sleeps one interval.
				// An interrupted sleep just moves on to the next isCancelled check.
				if (mGetOrderDetails.getResult() != null
						&& (mGetOrderDetails.getResult().getStatus() == 0 || 2 == mGetOrderDetails
								.getResult().getStatus())) {
					shouldCheckGetOrderDetails = false;
				} else {
					try {
						sleep(pollingInterval);
					} catch (InterruptedException ignored) {

					}
				}
			}

			// Navigation happens only when the loop ended because the order was ready rather than
			// cancelled, and only while an activity is attached. The UI work is posted to the main
			// thread.
			if (!isCancelled() && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Quick pay goes to the invoice whatever the menu flag says.
						if (isQuickPay) {
							moveToInvoice();
						} else if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
							moveToOpenTableMenuFragment();
						} else {
							startTableFragment();
						}
					}
				});
			}
		}
	}

	/**
	 * Makes a single order lookup inside a loader dialog instead of waiting for the poller.
	 */
	private void checkForOpenTable() {
		mCheckLoader = new BaseLoader(getActivity()) {

			private GetOrderDetails mGetOrderDetails;

			@Override
			protected void doInBackground() {

				mGetOrderDetails = new GetOrderDetails(getActivity(), 0, 0L);
				mGetOrderDetails.call();
				if (isShowing() && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							// For quick pay, only status 2 leads to the invoice, and any other
							// result shows nothing. Without quick pay, a non-zero order id moves
							// on, and otherwise the "NullOrder" notice is shown.
							if (isQuickPay && mGetOrderDetails.getResult() != null
									&& mGetOrderDetails.getResult().getStatus() == 2) {
								moveToInvoice();
							} else if (!isQuickPay) {
								if (mGetOrderDetails.getResult() != null
										&& mGetOrderDetails.getResult().getId() != 0) {
									if (getResources().getBoolean(R.bool.is_open_table_menu_exist)) {
										moveToOpenTableMenuFragment();
									} else {
										startTableFragment();
									}
								} else {
									showOrderNotReadyYet();
								}
							}
						}
					});

				}

			}

		};
		mCheckLoader.show();
	}

	/**
	 * Looks up the current order before the user switches businesses. A non-zero id means a table
	 * is open: the order is kept in mOpenTableOrder and a dialog blocks the switch. Otherwise
	 * polling stops, is_table_open is cleared and the business list replaces this screen.
	 */
	private void checkSwitchLocation() {
		mCheckLoader = new BaseLoader(getActivity()) {
			private GetOrderDetails mGetOrderDetails;

			@Override
			protected void doInBackground() {
				mGetOrderDetails = new GetOrderDetails(getActivity(), 0, 0L);
				mGetOrderDetails.call();
				if (isShowing() && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (mGetOrderDetails.getResult() != null && mGetOrderDetails.getResult().getId() != 0) {
								mOpenTableOrder = mGetOrderDetails.getResult();
								ErrorDialog.show(getActivity(), "", getString(R.string.table_already_opened),
										getString(R.string.ok), "");
							} else {
								mCheckOrderReadyThread.cancel();
								Pref.setPrefBoolean("is_table_open", false);
								replaceFragment(BusinessListPagerFragment.newInstance());
							}
						}
					});

				}
			}
		};
		mCheckLoader.show();
	}

	private void showOrderNotReadyYet() {
		// The dialog text comes from the app string value "NullOrder" rather than from a string
		// resource.
		String text = getAppStringValue("NullOrder");
		ErrorDialog.show(getActivity(), getString(R.string.notice), text, getString(R.string.ok), null);
	}

	/**
	 * Both moveToOpenTableMenuFragment and startTableFragment call this first, so the check-in
	 * (business, name, id, quick-pay support, code and 0) is stored before the next screen
	 * appears.
	 */
	private void prepareDetailsForOpenedTable() {
		Business b = getArguments().getParcelable(ARG_BUSINESS);
		String code = getArguments().getString(ARG_CODE);
		Pref.setCheckInBiz(b, b.getName(), b.getId(), b.isQuickPaySupported(), code, 0);
		Analytics.sendEvent("table opened");
	}

	/**
	 * Colours the last ten characters yellow and the rest in the main text colour. A 30-character
	 * string, for example, gets yellow on 20..30 and the main colour on 0..20. The string needs at
	 * least ten characters, since a shorter one gives a negative span start.
	 */
	private SpannableStringBuilder setColorText(String string) {
		SpannableStringBuilder sb = new SpannableStringBuilder(string);
		ForegroundColorSpan fcs1 = new ForegroundColorSpan(this.getResources().getColor(R.color.yellow));
		ForegroundColorSpan fcs2 = new ForegroundColorSpan(this.getResources().getColor(R.color.main_text_color));
		int length = string.length();
		sb.setSpan(fcs1, length - 10, length, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		sb.setSpan(fcs2, 0, length - 10, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return sb;
	}

	/**
	 * Uses the prefetched categories when present. Otherwise it fetches them for the business id
	 * held in TableController's order details, opens the menu in the callback, and passes null
	 * categories when the request fails.
	 */
	private void moveToOpenTableMenuFragment() {
		prepareDetailsForOpenedTable();
		if (mMenuCategories != null) {
			replaceFragment(OpenTableMenuFragment.newInstance(mMenuCategories));
		} else {
			DoPostCategoriesDetails apiPostMethod = new DoPostCategoriesDetails(
					getActivity(),
					TableController.getInstance().getOrderDetails().getBizId());

			new CustomAsyncTask(apiPostMethod, new CustomAsyncTask.DoneListener() {

				@Override
				public void onDone(APIMethod result) {
					if (result.getErrorCode() == 0) {
						DoPostCategoriesDetails details = (DoPostCategoriesDetails) result;
						replaceFragment(OpenTableMenuFragment.newInstance(details.getCategories()));
					} else {
						replaceFragment(OpenTableMenuFragment.newInstance(null));
					}
				}
			}).execute(new String[0]);

		}

	}

	/**
	 * Records the check-in and then hands over to the order-details screen that ObjectBuilder
	 * provides.
	 */
	private void startTableFragment() {
		prepareDetailsForOpenedTable();
		replaceFragment(ObjectBuilder.buildOrderDetailsItemFragment());
	}

	/**
	 * One pager page per reward, showing its image, title, subtitle and remarks with a toggle.
	 * isRewardsBtnClicked blocks further taps while a redeem or cancel request is in flight.
	 */
	public static class BenefitFragment extends Fragment {
		private static final String ARG_REWARD = "reward";
		private static final String ARG_BID = "bid";
		protected boolean isRewardsBtnClicked;
		private Reward mReward;
		private APIPostMethod mMethod;
		private ImageView mToggle;
		private View mToggleProgress;

		public static BenefitFragment newInstance(Reward r, int bid) {
			BenefitFragment f = new BenefitFragment();
			Bundle args = new Bundle();
			args.putParcelable(ARG_REWARD, r);
			args.putInt(ARG_BID, bid);
			f.setArguments(args);
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_page_reward, container, false);
			FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

			mReward = getArguments().getParcelable(ARG_REWARD);
			mToggleProgress = view.findViewById(R.id.toggle_progress);
			ImageView iv = (ImageView) view.findViewById(R.id.reward_image);
			// The image is loaded only for a non-empty URL; otherwise the ImageView keeps its
			// layout default.
			if (!TextUtils.isEmpty(mReward.getImage())) {
				String imageURL = mReward.getImage();
				Logger.l("reward image: " + imageURL);
				Glide.with(getActivity()).load(imageURL).into(iv);
			}
			setRewardsBtnClicked(false);
			// Two boolean resources decide which area accepts taps, and both may be on. The text
			// area ignores auto rewards, while the toggle does not check isAuto.
			if (getResources().getBoolean(R.bool.should_rewads_clicked_by_texts)) {
				view.findViewById(R.id.rewards_texts).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isRewardsBtnClicked && !mReward.isAuto()) {
							reddem(getArguments().getInt(ARG_BID));
						}

					}
				});
			}

			if (getResources().getBoolean(R.bool.should_rewads_clicked_by_toggle)) {
				view.findViewById(R.id.toggle).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!isRewardsBtnClicked) {
							reddem(getArguments().getInt(ARG_BID));
						}

					}
				});
			}

			TextView title = (TextView) view.findViewById(R.id.reward_title);
			title.setTypeface(FontUtils.getFont(getActivity(),
					FontUtils.Font.PROXIMA_REGULAR));
			title.setText(mReward.getTitle());
			TextView subTitle = (TextView) view.findViewById(R.id.reward_subtitle);
			subTitle.setTypeface(FontUtils.getFont(getActivity(),
					FontUtils.Font.PROXIMA_REGULAR));
			subTitle.setText(mReward.getSubtitle());

			// mToggle must be assigned here, because updateRewardStatus just below and
			// onViewCreated later both read it.
			mToggle = (ImageView) view.findViewById(R.id.toggle);

			updateRewardStatus();
			initRewardRemarks(view);
			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			// Resizing waits until onViewCreated, by which time onCreateView has set mToggle.
			checkIfImageShouldReduce(view);
		}

		private void initRewardRemarks(View view) {
			// The id is looked up by name at runtime, so layouts without a "reward_remarks" view
			// are allowed, and the remarks are then skipped.
			final TextView remarksTV = (TextView) view.findViewById(ViewUtils.getIdByName(getActivity(),
					"reward_remarks"));
			if (remarksTV != null) {
				remarksTV.setText(mReward.getDescription());
			}
		}

		private void checkIfImageShouldReduce(View view) {
			// On screens 480 wide or narrower, the image and the toggle shrink by 0.7: 170 becomes
			// 119 dp and 60 becomes 42 dp. The toggle's top margin is set to a fixed, unscaled 15.
			if (ViewUtils.getScreenWidth(getActivity()) <= 480) {
				final float scale = 0.7f;
				RelativeLayout layout = ((RelativeLayout) view.findViewById(R.id.reward_image_layout));
				layout.getLayoutParams().width = ViewUtils.dpToPixels(getActivity(),
						(int) (170 * scale));
				layout.getLayoutParams().height = ViewUtils.dpToPixels(getActivity(),
						(int) (170 * scale));
				((RelativeLayout.LayoutParams) mToggle.getLayoutParams()).topMargin = ViewUtils.dipToPixels(
						getActivity(),
						15);
				mToggle.getLayoutParams().width = ViewUtils.dpToPixels(getActivity(),
						(int) (60 * scale));
				mToggle.getLayoutParams().height = ViewUtils.dpToPixels(getActivity(),
						(int) (60 * scale));
			}
		}

		private void updateRewardStatus() {
			updateRewardStatus(false);
		}

		private void updateRewardStatus(boolean shouldSendEvent) {
			// set the tick box according to if it's auto or not..
			if (mReward.isRedeemed() || mReward.isAuto()) {
				mToggle.setImageResource(R.drawable.vv2);
			} else {
				mToggle.setImageResource(R.drawable.vv1);
			}
			if (shouldSendEvent) {
				Analytics.sendProfilePropertiesRedeemedReward(mReward.isRedeemed());
			}
		}

		protected void setRewardsBtnClicked(boolean clicked) {
			isRewardsBtnClicked = clicked;
		}

		/**
		 * Toggles the reward: a redeemed reward gets a CancelBenefit request, and any other gets a
		 * RegisterBenefit, both with the reward id and business id as strings. Any earlier request
		 * is cancelled first, and the call runs on a new thread that posts its UI updates back to
		 * the main thread.
		 */
		protected void reddem(int businessId) {
			isRewardsBtnClicked = true;
			mToggleProgress.setVisibility(View.VISIBLE);
			if (mMethod != null) {
				mMethod.cancel();
				mMethod = null;
			}
			String bid = String.valueOf(businessId);
			if (mReward.isRedeemed()) {
				mMethod = new CancelBenefit(getActivity(), "" + mReward.getId(), bid);
			} else {
				mMethod = new RegisterBenefit(getActivity(), "" + mReward.getId(), bid);
			}

			new Thread(new Runnable() {
				@Override
				public void run() {
					mMethod.call();
					if (Logger.isNull(getActivity())) {
						return;
					}
					if (!mMethod.isCancelled()) {
						if (mMethod.getErrorCode() == 0) {
							// On success, the local redeemed flag is flipped to match the server,
							// and then the icon and analytics are updated on the UI thread.
							mReward.setRedeemed(!mReward.isRedeemed());
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									public void run() {
										updateRewardStatus(true);
									}
								});

							}
						} else if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ErrorDialog.show(getActivity(), getString(R.string.error),
											mMethod.getReturnString(),
											getString(R.string.ok), null);
								}
							});

						}

						// The tap guard is released only for requests that were not cancelled; a
						// cancelled request leaves it set.
						isRewardsBtnClicked = false;
					}
					// The progress indicator is hidden after success, failure or cancellation
					// alike, as long as an activity is attached.
					if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							mToggleProgress.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Caches one BenefitFragment per reward and creates each page lazily on its first request. The
	 * array is sized at construction, so the count does not follow later changes to the rewards
	 * list.
	 */
	protected class BenefitFragmentAdapter extends FragmentPagerAdapter {
		private Fragment[] mFragments;
		private ArrayList<Reward> mRewards;
		private Business mBusiness;

		public BenefitFragmentAdapter(FragmentManager fm, ArrayList<Reward> rewards, Business b) {
			super(fm);
			mRewards = rewards;
			mFragments = new Fragment[mRewards.size()];
			mBusiness = b;
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			if (mFragments[position] == null) {
				mFragments[position] = BenefitFragment.newInstance(mRewards.get(position), mBusiness.getId());
			}
			return mFragments[position];
		}

	}

	/**
	 * Sets up the indicators and the pager for the rewards. The page listener switches the dots so
	 * the one at the selected position uses the dot drawable.
	 */
	protected void initRewards(View view, ArrayList<Reward> rewards) {
		Business b = getArguments().getParcelable(ARG_BUSINESS);
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		final int rewardSize = rewards.size();
		setDivIndicator(view, rewards.size());

		pager.setAdapter(new BenefitFragmentAdapter(getChildFragmentManager(), rewards, b));

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				IndicatorsView.onPageSelected(view, rewardSize, position, R.drawable.undot, R.drawable.dot);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// do nothing
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// do nothing
			}
		});
	}

	/**
	 * With more than one reward, it shows the many-rewards divider with one indicator dot per
	 * reward and hides the single divider. Exactly one reward shows the single divider, and zero
	 * changes nothing.
	 */
	protected void setDivIndicator(View view, int rewardsSize) {

		if (rewardsSize > 0) {
			if (rewardsSize > 1) {
				view.findViewById(R.id.bottom_div).setVisibility(View.GONE);
				view.findViewById(R.id.bottom_div_many_rewards).setVisibility(View.VISIBLE);
				LinearLayout dots = (LinearLayout) view.findViewById(R.id.indicator_dots);
				IndicatorsView.setIndicators(
						getActivity(),
						view,
						dots,
						rewardsSize,
						R.drawable.undot,
						R.drawable.dot);
			} else {
				view.findViewById(R.id.bottom_div).setVisibility(View.VISIBLE);
			}
		}
	}

	private void initPickup(View view) {
		LinearLayout pickupLayout = (LinearLayout) view.findViewById(R.id.pickup);
		pickupLayout.setVisibility(View.VISIBLE);
		// Tapping the row places a call at once with ACTION_CALL to "tel:" plus the pickup number,
		// which needs the call-phone permission.
		pickupLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + mPickupNumber));
				startActivity(callIntent);

			}

		});
	}

	/**
	 * When change is off, the bottom divider is removed and the change line becomes INVISIBLE so
	 * it keeps its space. Otherwise the single divider is shown unless the many-rewards divider
	 * already is, and a resource flag can still remove both the change line and the divider.
	 */
	public void setDivByShowChange(View view) {
		if (!getArguments().getBoolean(ARG_SHOW_CHANGE)) {
			view.findViewById(R.id.bottom_div).setVisibility(View.GONE);
			view.findViewById(R.id.change_line).setVisibility(View.INVISIBLE);
		} else {
			if (view.findViewById(R.id.bottom_div_many_rewards).getVisibility() != View.VISIBLE) {
				view.findViewById(R.id.bottom_div).setVisibility(View.VISIBLE);
			}
			if (!getResources().getBoolean(R.bool.should_show_change_location_on_code_screen)) {
				view.findViewById(R.id.change_line).setVisibility(View.GONE);
				view.findViewById(R.id.bottom_div).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Stores the check-in and sets is_table_open from the current TableController status: false
	 * for 1 or 2, true for 0, and unchanged for any other value. MainActivity is then started with
	 * start_screen 4 in every case.
	 */
	private void moveToInvoice() {
		Business b = getArguments().getParcelable(ARG_BUSINESS);
		String code = getArguments().getString(ARG_CODE);
		int status = TableController.getInstance().getOrderDetails().getStatus();
		if (status == 2 || status == 1) {
			Pref.setCheckInBiz(b, b.getName(), b.getId(), b.getIsQuickPay(), code, 0);
			Pref.setPrefBoolean("is_table_open", false);
		} else if (status == 0) {
			Pref.setCheckInBiz(b, b.getName(), b.getId(), b.getIsQuickPay(), code, 0);
			Pref.setPrefBoolean("is_table_open", true);
		}

		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra("start_screen", 4);
		startActivity(intent);
	}
}
