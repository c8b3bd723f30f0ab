/*
 * Shows the user's rewards list with a footer row for current credit; tapping the footer opens the
 * account-balance screen, and tapping a reward opens its detail screen. Each load starts two
 * separate background threads. One fetches coupon stats and the balance, then builds or updates
 * the footer. The other fetches the rewards and installs a new adapter and click handler. Both
 * post their UI work back with runOnUiThread, so the two results can arrive in either order. Loads
 * run when the view is created, on pull-to-refresh, and each time the fragment is shown again.
 */
package com.Drarora.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.Drarora.R;
import com.Drarora.api.GetCouponStats;
import com.bumptech.glide.Glide;
import com.albelia.CallApiMehods;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.reward.GetAllRewardsList;
import com.albelia.api.methods.user.GetUserBalance;
import com.albelia.data.Reward;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.StringUtils;
import com.albelia.utils.SwipePullToRefresh;

import java.util.ArrayList;

public class MyEathaiFragment extends BaseFragment {

	private ListView mList;
	/**
	 * Null until the first balance result arrives; it is created once and later loads only rewrite
	 * its subtitle.
	 */
	private View mListFooter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Time in ms of the last reward tap that was acted on; it starts at 0, so the first tap always
     * passes the 1200 ms check.
     */
    private long mLastClickTime;

	/**
	 * The arguments bundle is empty; the fragment takes no parameters.
	 */
	public static MyEathaiFragment newInstance() {
		MyEathaiFragment fragment = new MyEathaiFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_myeathai, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_BOLD);
        mList = (ListView) view.findViewById(R.id.list);

        // Init pull to refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.pull_to_refresh_layout);
        SwipePullToRefresh.customizePullToRefresh(getActivity(), mSwipeRefreshLayout);
        // The indicator is turned off as soon as the threads are started, so it hides before any
        // new data has arrived.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Run updating process
                loadContent();
                // Stop pull to refresh indicator
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });

        loadContent();

		return view;
	}

	@Override
	protected void updateHeader() {
        // There may be no header to update, so this call can do nothing.
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.rewards_list_activity_title);
            getHeader().showBackButton(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reload on every return to visible, so the balance and the list reflect anything changed
        // while the fragment was hidden.
        if (!hidden) {
            loadContent();
        }
    }

    @Override
    protected boolean canGoBack() {
        return false;
    }
    
    @Override
    public boolean onBackPressed() {
        // Starts the background call and finishes the activity straight away, without waiting for
        // the call; returning true reports the back press as handled.
        loadFromAPIIndivisualApp();
        getActivity().finish();
        return true;
    }	

    private void loadFromAPIIndivisualApp(){
	    new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs this call on its own thread so it stays off the main thread.
                CallApiMehods.loadFromAPIIndividualApp(getActivity(),false);
            }
        }).start();
    }

	/**
	 * The footer thread starts first, but neither thread waits for the other.
	 */
	private void loadContent() {
		loadUserDetailsLastItem();

        // Get rewards list
		new Thread(new Runnable() {
			@Override
			public void run() {
				final GetAllRewardsList getAllRewardsList = new GetAllRewardsList(getActivity());
				// Blocking call on this worker thread; its result is read later on the UI thread.
				getAllRewardsList.call();
                // The fragment can detach while the call runs. The check is repeated inside the
                // posted runnable because detaching can also happen before that runnable executes.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            // A new adapter is built on every load, replacing the previous list
                            // contents.
                            OfferListAdapter adapter = new OfferListAdapter(getActivity(), getAllRewardsList.getRewardsList());
                            mList.setAdapter(adapter);
                            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                    // Navigation happens only when this returns false; the
                                    // negation shows that true means the network is unavailable.
                                    if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                                        // Debounce example: with the last accepted tap at 10,000
                                        // ms, a tap at 11,000 gives 1,000, which is not above
                                        // 1200, so it is ignored; a tap at 11,300 gives 1,300, so
                                        // it is accepted and becomes the new timestamp.
                                        if (System.currentTimeMillis() - mLastClickTime > 1200) {
                                            mLastClickTime = System.currentTimeMillis();
                                            Reward r = (Reward) adapterView.getItemAtPosition(position);
                                            // The detail URL is BENEFIT_URL with the reward id
                                            // appended.
                                            MyEathaiDetailsFragment fragment = MyEathaiDetailsFragment
                                                    .newInstance(r, APIMethod.BENEFIT_URL + r.getId());
                                            switchFragment(fragment);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
			}
		}).start();
	}

    // Load user details last data - balance, coupons
    private void loadUserDetailsLastItem() {
        // Both calls run one after the other on this thread, and the footer is updated only after
        // both have returned.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GetCouponStats getCouponStats = new GetCouponStats(getActivity());
                getCouponStats.call();
                final GetUserBalance getUserBalance = new GetUserBalance(getActivity());
                getUserBalance.call();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @SuppressWarnings("ConstantConditions")
                        @Override
                        public void run() {
                            // The footer is added only once, so repeated loads do not stack
                            // duplicate footers.
                            if (mListFooter == null) {
                                LayoutInflater inflater = LayoutInflater.from(getActivity());
                                mListFooter = inflater.inflate(R.layout.list_item_myeathai_credit, null);
                                mList.addFooterView(mListFooter);
                                ((TextView) mListFooter.findViewById(R.id.title)).setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
                                mListFooter.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                                            switchFragment(DraroraAccountBalanceFragment.newInstance());
                                        }
                                    }
                                });
                            }

                            TextView currCredit = ((TextView) mListFooter.findViewById(R.id.subtitle));
                            // When the balance result is null, the subtitle keeps its previous
                            // text.
                            if (getUserBalance.getResult()!=null){
                            	// Resulting text: the curr_credit_x string, a space, the currency
                            	// from StringUtils, then the current balance.
                            	currCredit.setText(getString(R.string.curr_credit_x) + " " + StringUtils.getCurrency() + String.valueOf(getUserBalance.getResult().getCurrentBalance()));
                            }
                        }
                    });
                }
            }
        }).start();
    }

	/**
	 * Shows one row per Reward, using the ViewHolder pattern to reuse rows.
	 */
	private class OfferListAdapter extends BaseAdapter {
		private ArrayList<Reward> mOffers;
		private LayoutInflater mInflater;

		public OfferListAdapter(Context context, ArrayList<Reward> offers) {
			mInflater = LayoutInflater.from(context);
			mOffers = offers;
		}

		@Override
		public int getCount() {
			return mOffers.size();
		}

		@Override
		public Object getItem(int position) {
			return mOffers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only when there is none to recycle; its views are looked up
			// and styled once and cached in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_myeathai, null);
				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mTitle = (TextView) convertView.findViewById(R.id.title);
                holder.mTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_BOLD));
				holder.mSubtitle = (TextView) convertView.findViewById(R.id.subtitle);
                holder.mSubtitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.PROXIMA_REGULAR));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Reward r = mOffers.get(position);
			holder.mTitle.setText(r.getName());
			holder.mSubtitle.setText(r.getText());
			// A recycled row may carry a previous row's visibility, so both branches set it
			// explicitly. Empty or null text hides the subtitle.
			if (TextUtils.isEmpty(r.getText())) {
				holder.mSubtitle.setVisibility(View.GONE);
			} else {
				holder.mSubtitle.setVisibility(View.VISIBLE);
			}

            // The icon URL is LOGO_URL with the reward's logo value appended; Glide loads it into
            // the row's icon.
            String imageURL = APIMethod.LOGO_URL + r.getLogo();
            Glide.with(getActivity()).load(imageURL).into(holder.mIcon);

            return convertView;
		}

		private class ViewHolder {
			ImageView mIcon;
			TextView mTitle;
			TextView mSubtitle;
		}
	}
}
