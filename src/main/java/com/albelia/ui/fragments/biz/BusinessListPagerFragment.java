/*
 * Hosts the locations screen as a ViewPager of BusinessListFragment pages, one per
 * Constants.BUSINESS_LIST_NUMBER_OF_TABS. Page i is built with i as its type and with this
 * fragment as its listener for clearing the header search. Creating the view starts a background
 * load of nearby businesses; when the load ends, the UI thread hands APIMethod.mBusinessList to
 * every page. The header tabs and the pager stay in step: a tab click moves the pager, and each
 * page change redraws the tabs. Header search text, or "" on cancel, is forwarded to every page.
 */
package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.Constants;
import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.data.Business;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.ui.views.Header;
import com.albelia.utils.GPSUtil;

import java.util.ArrayList;

/**
 * The locations screen: the businesses near the user on two pages, nearest first and by name,
 * chosen with the header tabs. The header search narrows both pages.
 */
public class BusinessListPagerFragment extends BaseFragment implements BusinessListFragment.ResetHeaderEmptySearch {

    private ViewPager mPager;
    /**
     * Built again on each view creation; the pager adapter serves these same instances rather than
     * creating new ones.
     */
    private BusinessListFragment[] mPages;

    public static BusinessListPagerFragment newInstance() {
        BusinessListPagerFragment frag = new BusinessListPagerFragment();
        frag.setArguments(new Bundle());
        return frag;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.biz_list_pager, container, false);

        mPages = new BusinessListFragment[Constants.BUSINESS_LIST_NUMBER_OF_TABS];
        for (int i = 0; i < mPages.length; i++) {
            // The loop index is passed as the page type, which matches the tab positions used by
            // setTabs.
            mPages[i] = ObjectBuilder.buildBusinessListFragment(i, this);
        }
        mPager = (ViewPager) view.findViewById(R.id.pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        mPager.setAdapter(new BusinessPageAdapter(getChildFragmentManager()));
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Redrawing here keeps the highlighted tab in step with a swipe, not only with a
                // tab click.
                setTabs();
            }
        });

        // Called after mPages is filled, because the completion callback loops over mPages.
        loadBusinesses();
        return view;
    }

    @Override
    protected void updateHeader() {
        // The header is shared between screens, so it is cleared before this screen's back button,
        // tabs and search are added.
        getHeader().clear();
        getHeader().showBackButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        // setTabs reads mPager.getCurrentItem(), so it needs the pager to be created first.
        setTabs();
        getHeader().showSearchButton(new Header.SearchListener() {
            @Override
            public void doSearch(String str) {
                filter(str);
            }

            @Override
            public void onSearchCancelled() {
                // Filtering with "" brings back each page's full list.
                filter("");
            }
        });
    }

    @Override
    public void resetHeaderEmptySearch() {
        // The header may be absent, so the reset is skipped when there is none.
        if (getHeader() != null) {
            getHeader().resetSearchPanel();
        }
    }

    private void setTabs() {
        // The last argument tells the header which tab to highlight, taken from the pager's
        // current page.
        getHeader().setTabs(getString(R.string.biz_tab_nearest), getString(R.string.biz_tab_by_name),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(BusinessListFragment.TYPE_NEAREST);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(BusinessListFragment.TYPE_BY_NAME);
                    }
                }, mPager.getCurrentItem());
    }

    private void filter(String text) {
        // A page that has no adapter yet only stores the text; it applies it once its data
        // arrives.
        for (BusinessListFragment page : mPages) {
            page.filter(text);
        }
    }

    /**
     * Asks the server for the businesses around the last location fix (the default location
     * without one) and keeps them in APIMethod.mBusinessList for both pages.
     */
    private void loadBusinesses() {
        showLoader(true);
        // The context is taken on the UI thread before the thread starts, because getActivity may
        // return null by the time the request runs.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The default coordinates are used whenever GPSUtil has no last fix.
                float lat = Constants.DEFAULT_LAT_LOCATION;
                float lng = Constants.DEFAULT_LNG_LOCATION;
                Location location = GPSUtil.getLastLocation();
                if (location != null) {
                    lat = (float) location.getLatitude();
                    lng = (float) location.getLongitude();
                }
                GetBusinessList method = new GetBusinessList(context, lat, lng, Constants.DEFAULT_RADIUS, false);
                method.call();
                final ArrayList<Business> places = method.getResult();
                // The shared list is replaced only on error code 0 with a result. On failure the
                // pages still receive the previous list, so they redraw from the old data.
                if (method.getErrorCode() == 0 && places != null) {
                    APIMethod.mBusinessList = places;
                }
                // If the fragment has lost its activity, nothing is posted to the UI thread.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoader(false);
                            for (BusinessListFragment page : mPages) {
                                // Each page rebuilds its adapter from the shared list and keeps
                                // its own search text.
                                page.setBusinesses(APIMethod.mBusinessList);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Serves the prebuilt mPages; the page count and positions come straight from that array.
     */
    private class BusinessPageAdapter extends FragmentPagerAdapter {

        public BusinessPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Fragment getItem(int position) {
            return mPages[position];
        }
    }
}
