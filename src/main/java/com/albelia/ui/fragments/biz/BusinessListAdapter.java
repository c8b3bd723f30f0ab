package com.albelia.ui.fragments.biz;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.albelia.data.Business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * The businesses of one business list page, in the order of its type: nearest first, or by name.
 * filter keeps the ones whose name or address holds the search text.
 */
public abstract class BusinessListAdapter extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected int mType;
    private ArrayList<Business> mAllPlaces;
    private ArrayList<Business> mPlaces;

    public BusinessListAdapter(Context context, ArrayList<Business> places, int type) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mType = type;
        mAllPlaces = places == null ? new ArrayList<Business>() : new ArrayList<Business>(places);
        Collections.sort(mAllPlaces, new Comparator<Business>() {
            @Override
            public int compare(Business b1, Business b2) {
                if (mType == BusinessListFragment.TYPE_BY_NAME) {
                    return String.valueOf(b1.getName()).compareToIgnoreCase(String.valueOf(b2.getName()));
                }
                return b1.getDistance() - b2.getDistance();
            }
        });
        mPlaces = new ArrayList<Business>(mAllPlaces);
    }

    /**
     * Keeps the businesses whose name or address contains the text, ignoring case. An empty text
     * keeps them all.
     */
    public void filter(String text) {
        String search = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        mPlaces.clear();
        for (Business b : mAllPlaces) {
            if (search.isEmpty()
                    || String.valueOf(b.getName()).toLowerCase(Locale.getDefault()).contains(search)
                    || String.valueOf(b.getAddress()).toLowerCase(Locale.getDefault()).contains(search)) {
                mPlaces.add(b);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPlaces.size();
    }

    @Override
    public Business getItem(int position) {
        return mPlaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
