/*
 * Shows one page of businesses, ordered by the page type kept in the arguments and narrowed by a
 * search text. When the view is created, the page reads the shared APIMethod.mBusinessList. Each
 * later call to setBusinesses builds a new adapter and reapplies the remembered search, so text
 * typed before the data arrived still applies. When nothing is left to show, a text view explains
 * why. Tapping that text asks the listener to clear the header search, but only when a search is
 * active. Tapping a row opens that business's details through switchFragment.
 */
package com.albelia.ui.fragments.biz;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.data.Business;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;

import java.util.ArrayList;

/**
 * One page of the business list: the businesses of APIMethod.mBusinessList in the order of its
 * type, narrowed by the header search. A row opens the business details.
 */
public class BusinessListFragment extends BaseFragment {

    /**
     * The type values are also page positions: the pager builds page i with type i, and its tabs
     * select TYPE_NEAREST and TYPE_BY_NAME as pager items.
     */
    public static final int TYPE_NEAREST = 0;
    public static final int TYPE_BY_NAME = 1;

    private static final String ARG_TYPE = "type";

    /**
     * Lets the page clear the header search when nothing matches it.
     */
    public interface ResetHeaderEmptySearch {
        void resetHeaderEmptySearch();
    }

    /**
     * Set only in newInstance and not saved in the arguments, so it can be null; the empty-view
     * click checks for that.
     */
    private ResetHeaderEmptySearch mResetHeaderEmptySearch;
    private ListView mList;
    private TextView mEmptyView;
    private BusinessListAdapter mAdapter;
    /**
     * Never null, because filter maps null to "". It is remembered even before an adapter exists,
     * so setBusinesses can apply it later.
     */
    private String mSearchText = "";

    public static BusinessListFragment newInstance(int type, ResetHeaderEmptySearch listener) {
        BusinessListFragment frag = new BusinessListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        frag.setArguments(args);
        frag.mResetHeaderEmptySearch = listener;
        return frag;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.biz_list, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        mList = (ListView) view.findViewById(R.id.list);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The cast relies on the adapter from ObjectBuilder returning Business items.
                Business b = (Business) parent.getItemAtPosition(position);
                switchFragment(ObjectBuilder.buildBusinessDetails(b));
            }
        });
        mEmptyView = (TextView) view.findViewById(R.id.biz_list_empty);
        mEmptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list with no search means no location was found, so there is nothing to
                // clear.
                if (!TextUtils.isEmpty(mSearchText) && mResetHeaderEmptySearch != null) {
                    mResetHeaderEmptySearch.resetHeaderEmptySearch();
                }
            }
        });

        setBusinesses(APIMethod.mBusinessList);
        return view;
    }

    /**
     * Shows the businesses, keeping the current search. Before the view exists it does nothing;
     * the view then starts from APIMethod.mBusinessList.
     */
    public void setBusinesses(ArrayList<Business> places) {
        // The pager's loader calls this for every page, even one whose view is not created yet or
        // whose activity is gone. Such a call returns, and the page reads APIMethod.mBusinessList
        // when its view is created.
        if (mList == null || getActivity() == null) {
            return;
        }
        // The page type from the arguments decides the ordering the adapter uses; a fresh adapter
        // replaces the old one on every call.
        mAdapter = ObjectBuilder.buildBusinessListAdapter(getActivity(), places, getArguments().getInt(ARG_TYPE), mList);
        mList.setAdapter(mAdapter);
        // Reapplies the current search, so new data does not undo a filter already typed.
        filter(mSearchText);
    }

    public void filter(String text) {
        mSearchText = text == null ? "" : text;
        // Before the first adapter exists, only the text is stored.
        if (mAdapter == null) {
            return;
        }
        mAdapter.filter(mSearchText);
        if (mAdapter.getCount() == 0) {
            // With 0 matches and "" as the search, no_location_found is shown; with 0 matches for
            // "cafe", biz_list_no_results is shown instead.
            mEmptyView.setText(TextUtils.isEmpty(mSearchText) ? getString(R.string.no_location_found)
                    : getString(R.string.biz_list_no_results));
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.GONE);
        }
    }
}
