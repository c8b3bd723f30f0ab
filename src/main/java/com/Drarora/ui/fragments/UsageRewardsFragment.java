/*
 * Lists the user's benefit stats, one row per benefit, with its name and its date reformatted. The
 * data is loaded once per view creation. If the network check passes, the activity's loader is
 * shown and a worker thread fetches the stats. The loader is then hidden and the adapter installed
 * on the UI thread. The adapter chooses a smaller text size on displays narrower than 500 pixels.
 */
package com.Drarora.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Drarora.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.reward.GetBenefitStats;
import com.albelia.data.BenefitStats;
import com.albelia.ui.MainActivity;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UsageRewardsFragment extends BaseFragment {

	private ListView mList;

	public static UsageRewardsFragment newInstance() {
		UsageRewardsFragment fragment = new UsageRewardsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_usage_rewards, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);
		mList = (ListView) view.findViewById(R.id.list);

		// Runs only here, so the list is fetched again only when the view is recreated.
		loadContent();

		return view;
	}

	private void loadContent() {
		// With no network, nothing is fetched and the loader is never shown.
		if (!APIMethod.showNetworkNotAvailError(getActivity())) {
			((MainActivity) getActivity()).showLoader(true);
			new Thread(new Runnable() {
				// Kept on the runnable so that the nested UI runnable can read the result after
				// the worker thread sets it.
				private ArrayList<BenefitStats> mReward;

				@Override
				public void run() {
					GetBenefitStats method = new GetBenefitStats(getActivity());
					method.call();
                    mReward = method.getResult();
                    // The fragment may have detached during the blocking call; in that case no UI
                    // work is posted.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).showLoader(false);
                                // Called even if the activity has gone in the meantime;
                                // onLoadContentDone checks that again itself.
                                onLoadContentDone(mReward);
                            }
                        });
                    }
				}
			}).start();
		}
	}

	private void onLoadContentDone(ArrayList<BenefitStats> benefits) {
		// A null result leaves the list as it was, with no adapter set.
		if (benefits != null && getActivity() != null) {
			mList.setAdapter(new RewardListAdapter(getActivity(), benefits));
		}
	}


	private class RewardListAdapter extends BaseAdapter {

		private ArrayList<BenefitStats> mBenefits;
		private LayoutInflater mInflater;
        /**
         * Text size in dip, applied to both labels of every newly inflated row.
         */
        private float mFontSize;

		public RewardListAdapter(Context context, ArrayList<BenefitStats> benefits) {
			mInflater = LayoutInflater.from(context);
			mBenefits = benefits;
            // Default is 14; a display 480 pixels wide, for example, gets 13, because the width is
            // tested against 500.
            mFontSize = 14;

            // Check screen size for get better text size.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm.getDefaultDisplay().getWidth() < 500)
                mFontSize = 13;
		}

		@Override
		public int getCount() {
			return mBenefits.size();
		}

		@Override
		public Object getItem(int position) {
			return mBenefits.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_reward, null);
                // Styling happens only when the row is inflated; recycled rows keep their fonts
                // and sizes.
                FontUtils.setFontForChilds((ViewGroup) convertView, FontUtils.Font.PROXIMA_REGULAR);

				holder = new ViewHolder();

				holder.mName = (TextView) convertView.findViewById(R.id.name);
                holder.mName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);

				holder.mRedeemed = (TextView) convertView.findViewById(R.id.redeemed);
                holder.mRedeemed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mFontSize);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BenefitStats benefit = mBenefits.get(position);

			holder.mName.setText(benefit.getName());
			// The raw server date is shown through dateConvert, which returns it unchanged when it
			// cannot be parsed.
			holder.mRedeemed.setText(dateConvert(benefit.getDate()));

			return convertView;
		}

		/**
		 * Convert date from server, e.g. 2014-07-14 19:52:14, to the medium
		 * US date format, e.g. Jul 14, 2014
		 * 
		 * @param serverDate
		 *            - date from server
		 * @return - result date format, or the input if it can't be parsed
		 */
		private String dateConvert(String serverDate) {
			// Only the first whitespace-separated piece, the date part, is parsed; any time part
			// is dropped.
			String[] splited = serverDate.split("\\s+");
			// If the split yields no pieces, the input is returned as is.
			if (splited.length != 0) {
				// A parse failure, for example on a value that does not start with a yyyy-MM-dd
				// date, falls back to the raw string.
				SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-MM-dd");
				// A fixed US locale gives the same output regardless of the device language.
				DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.US);
				try {
					Date date = serverFormat.parse(splited[0]);
					return df.format(date);
				} catch (ParseException e) {
					return serverDate;
				}
			}
			return serverDate;
		}

		private class ViewHolder {
			TextView mName;
			TextView mRedeemed;
		}
	}
}
