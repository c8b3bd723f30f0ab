package com.albelia.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.ui.BaseActivity;
import com.albelia.ui.MyBaseFragment;
import com.albelia.ui.views.Header;
import com.albelia.utils.FontUtils;
import com.albelia.utils.database.DatabaseHelper;

/**
 * Base of the app's screens. The view comes from handleCreateView. A screen shown directly in its
 * activity (not a page inside another fragment) gets updateHeader each time it becomes visible:
 * on resume while not hidden, and when shown again after the screen pushed over it is popped.
 */
public abstract class BaseFragment extends MyBaseFragment {

    private Context mAppContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept after detach, so the resource and app-string getters still work from late callbacks.
        mAppContext = context.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return handleCreateView(inflater, container, savedInstanceState);
    }

    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden() && getParentFragment() == null) {
            updateHeader();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && getParentFragment() == null) {
            updateHeader();
        }
    }

    /**
     * Sets up the activity's shared Header for this screen.
     */
    protected void updateHeader() {
    }

    /**
     * False when Back must go to onBackPressed instead of popping the screen or finishing.
     */
    protected boolean canGoBack() {
        return true;
    }

    /**
     * The activity's way to ask canGoBack.
     */
    public boolean isBackAllowed() {
        return canGoBack();
    }

    /**
     * Called by the activity on Back when canGoBack is false. True means the press was handled.
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Called by the activity first on every Back. True means the press was handled here.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Called by the activity after the normal back; true when this screen set its own animation.
     */
    public boolean hasCustomAnimOnBackPressed() {
        return false;
    }

    public boolean shouldShowOpenTableBubble() {
        return false;
    }

    /**
     * The activity's Header, or null when the activity has none.
     */
    public Header getHeader() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getHeader();
        }
        return null;
    }

    /**
     * Shows or hides the activity's loader; does nothing once the fragment has left its activity.
     */
    public void showLoader(boolean show) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showLoader(show);
        }
    }

    /**
     * Pushes the fragment over this screen; Back returns here.
     */
    public void switchFragment(MyBaseFragment fragment) {
        ((BaseActivity) getActivity()).switchFragment(fragment);
    }

    /**
     * Puts the fragment in place of the activity's current screen, with no way back to it.
     */
    public void replaceFragment(MyBaseFragment fragment) {
        ((BaseActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * Same as replaceFragment(fragment); the callers' number (0 for a tab switch, 4 for a Back to
     * the profile) does not change the swap.
     */
    public void replaceFragment(MyBaseFragment fragment, int transition) {
        replaceFragment(fragment);
    }

    public String getStringRes(int id) {
        return mAppContext.getString(id);
    }

    public boolean getBooleanRes(int id) {
        return mAppContext.getResources().getBoolean(id);
    }

    public int getColorRes(int id) {
        return mAppContext.getResources().getColor(id);
    }

    public int getIntegerRes(int id) {
        return mAppContext.getResources().getInteger(id);
    }

    /**
     * The server's app string under the key; safe on worker threads.
     */
    public String getAppStringValue(String key) {
        return DatabaseHelper.getInstance(mAppContext).getAppStringRepo().getDataByAppStringKey(key);
    }

    /**
     * The page content (a URL or a text) stored under the key.
     */
    public String getPageContentValue(String key) {
        return DatabaseHelper.getInstance(mAppContext).getPageContentRepo().getDataByPageContentKey(key);
    }

    public void setTextFont(View root, int viewId, FontUtils.Font font) {
        ((TextView) root.findViewById(viewId)).setTypeface(FontUtils.getFont(mAppContext, font));
    }
}
