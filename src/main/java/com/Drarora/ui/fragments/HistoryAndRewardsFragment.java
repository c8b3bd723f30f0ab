/*
 * Shows a two-page pager with usage history and rewards, each with a tab label above it. Swiping
 * fires onPageSelected, which recolours the tabs. Tapping a tab moves the pager to the index
 * stored in that tab's tag. Both paths end in the same selected state. Pressing back swaps in the
 * user-details fragment before deferring to the parent.
 */
package com.Drarora.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.Drarora.R;
import com.albelia.ObjectBuilder;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.fragments.profile.UsageHistoryFragment;
import com.albelia.utils.FontUtils;

public class HistoryAndRewardsFragment extends BaseFragment {

	/**
	 * The array holds two entries, and each index equals its pager position.
	 */
	private TextView mTabs[];
	private ViewPager mPager;

	public static HistoryAndRewardsFragment newInstance() {
		HistoryAndRewardsFragment frag = new HistoryAndRewardsFragment();
		Bundle args = new Bundle();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View handleCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.frag_history_and_rewards, container, false);
		FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_BOLD);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		// The child fragment manager is used because the pages are fragments nested inside this
		// one.
		mPager.setAdapter(new HistoryRewardPageAdapter(getChildFragmentManager()));

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Swiping keeps the tab colours in step with the visible page.
				selectTab(position);
			}
		});

		// initTabs must run before selectTab(0), because mTabs is null until then.
		initTabs(view);

		selectTab(0);

		return view;
	}

	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().showBackButton(true, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
		getHeader().setTitle(R.string.history);
	}
	
	@Override
    public boolean onBackPressed() {
		// The user-details fragment is put in place with the argument 4, then the parent's
		// onBackPressed decides the return value.
		replaceFragment(ObjectBuilder.buildUserDetailsFragment(), 4);
        return super.onBackPressed();
    }
	
	@Override
	protected boolean canGoBack() {
		return false;
	}

	private void initTabs(View view) {
		mTabs = new TextView[2];
		mTabs[0] = (TextView) view.findViewById(R.id.tab_1);
		mTabs[1] = (TextView) view.findViewById(R.id.tab_2);

		for(int i = 0; i < mTabs.length; i++){
			// Each tab's tag holds its own index, so every listener can read the target page from
			// the clicked view.
			mTabs[i].setTag(i);
			mTabs[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
						Integer index = (Integer) view.getTag();
						mPager.setCurrentItem(index);
				}
			});
		}
	}

	private void selectTab(int tab) {
		mTabs[tab]
				.setTextColor(getResources().getColor(R.color.main_text_color));
		
		// (tab + 1) % 2 maps 0 to 1 and 1 to 0, which covers the other tab only because there are
		// exactly two.
		int anotherTab = (tab + 1) % 2;
		mTabs[anotherTab].setTextColor(Color.WHITE);
	}

	private class HistoryRewardPageAdapter extends FragmentPagerAdapter {

		/**
		 * Both pages are created once in the constructor, and getItem returns the same instances
		 * each time.
		 */
		private Fragment mFragments[] = new Fragment[2];

		public HistoryRewardPageAdapter(FragmentManager fm) {
			super(fm);
			mFragments[0] = UsageHistoryFragment.newInstance();
			mFragments[1] = UsageRewardsFragment.newInstance();
		}

		@Override
		public int getCount() {
			return mFragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments[position];
		}
	}
}
