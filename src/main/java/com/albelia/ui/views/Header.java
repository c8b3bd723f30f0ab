/*
 * A Toolbar subclass that serves as the app header, whose child views are located and wired in
 * onFinishInflate, which then calls clear() to hide everything. Screens then opt into pieces
 * through the show* and setTitle/setTabs methods; the home button falls back to a shared listener
 * that calls gotoHome. The search panel opens from the action image button, and every text edit or
 * keyboard search action is forwarded to the current SearchListener. refreshRewardsCounter fetches
 * the reward total asynchronously, stores it in preferences and re-posts the badge through
 * mHandler. Every public method besides the constructor dereferences views looked up in
 * onFinishInflate, so none may be called before inflation finishes.
 */
package com.albelia.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.MCApp;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.reward.GetTotalBenfit;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.stats.Analytics;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.RewardListActivity;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;
import com.albelia.utils.SafeOnClickListener;
import com.albelia.utils.ViewUtils;

public class Header extends Toolbar {
    /**
     * Callback for the search panel: doSearch gets the current text after every edit and on the
     * keyboard search action, and onSearchCancelled fires from hideSearchPanel, including the call
     * made by clear().
     */
    public interface SearchListener {
        public void doSearch(String str);
        public void onSearchCancelled();
    }

    private ImageView mActionImageButton;
    private ImageView mBackButton;
    private ImageView mXButton;
    private View mTabs;
    private View mAddAFriendBtn;
    private ImageView mHomeButton;
    /**
     * Default home action, created in onFinishInflate; showHomeButton installs it whenever it is
     * given a null listener.
     */
    private SafeOnClickListener mHomeClickListener;

    private View mSearchPanel;
    private EditText mSearchEdit;
    private SearchListener mSearchListener;

    /**
     * Its tag holds the count TextView, stored in onFinishInflate and read back by
     * showRewardButton.
     */
    private View mRewardBtn;

    private TextView mTitle;
    /**
     * When true, gotoHome does nothing; clear() resets it to false.
     */
    private boolean mLockHeader;
    /**
     * Bound to the looper of the thread that constructed the view; badge updates are posted here
     * and clear() drops any that are still pending.
     */
    private Handler mHandler;


    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Top padding equals the status bar height, or 0 when the platform dimension cannot be
        // found.
        initPadding();
        mLockHeader = false;
        mHandler = new Handler();
    }


    /**
     * Returns the header to its blank state: no title text, only default listeners, nothing shown
     * but the home button's GONE state. It is also the last step of onFinishInflate.
     */
    public void clear() {
        setTitle("");
        mLockHeader = false;
        showHomeButton(false, mHomeClickListener);
        showXButton(false, null);
        showBackButton(false, null);
        showAddAFriendButton(false, null);

        showActionImageButton(0, null);
        showRewardButton(false, 0);
        // Runs before mSearchListener is nulled, so the outgoing listener still receives
        // doSearch("") from the text reset and then onSearchCancelled.
        hideSearchPanel();
        mSearchListener = null;


        mTabs.setVisibility(GONE);
        // Discards badge updates posted by refreshRewardsCounter; otherwise a late post would call
        // showRewardButton(true, ...) and make the button visible again after clear() hid it.
        mHandler.removeCallbacksAndMessages(null);

    }

    /**
     * The total is stored under two preference keys and the widget listener is notified; all of
     * this happens only when the call returns error code 0, and any other code leaves everything
     * unchanged.
     */
    public void refreshRewardsCounter() {
        new CustomAsyncTask(new GetTotalBenfit(getContext()), new CustomAsyncTask.DoneListener() {
            @Override
            public void onDone(APIMethod result) {
                if (0 == result.getErrorCode()) {
                    GetTotalBenfit method = (GetTotalBenfit) result;
                    int count = method.getCount();
                    Pref.setPrefInt("header_rewards_count", count);
                    Pref.setPrefInt("totalBenefits", count);
                    HomeFragment.WidgetUpdating widgetListener = ((MCApp) getContext().getApplicationContext()).getWidgetListner();
                    if (widgetListener != null) {
                        widgetListener.onNikoovimChanged();
                    }
                    // The badge is refreshed only if it is showing when the result arrives, so a
                    // hidden button stays hidden; the posted runnable reads the count back from
                    // preferences.
                    if (mRewardBtn.getVisibility() == VISIBLE) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                showRewardButton(true, Pref.getPrefInt("header_rewards_count"));
                            }
                        });
                    }
                }
            }
        }).execute();
    }

    public interface SearchButtonListener {
        public void searchButtonPressed(String s);
    }

    //this button is the button on the keyboard
    public void setOnSearchButtonPressed(final SearchButtonListener searchButtonListener) {
        // Replaces the editor listener installed in onFinishInflate, so after this call the
        // keyboard search key reaches this listener instead of SearchListener.doSearch. The
        // keyboard is hidden even when the listener is null, and returning false leaves the
        // default IME handling in place.
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    KeyboardUtils.hideKeyboardWitoutView((Activity) getContext());
                    if (searchButtonListener != null) {
                        searchButtonListener.searchButtonPressed(textView.getText().toString());
                    }
                }
                return false;
            }
        });
    }

    /**
     * The click listener is reattached on every call, including hide calls, and it casts the
     * context to Activity. The count text is written only when show is true.
     */
    public void showRewardButton(boolean show, int count) {
        mRewardBtn.setVisibility(show ? VISIBLE : GONE);
        mRewardBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), RewardListActivity.class);
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.slide_up, android.R.anim.fade_out);
            }
        });
        if (show) {
            TextView text = (TextView) mRewardBtn.getTag();
            text.setText(String.valueOf(count));
        }
    }

    public void showAddAFriendButton(boolean show, OnClickListener onClickListener) {
        // INVISIBLE keeps the button's layout space, as the back and X buttons also do; the home
        // and action buttons use GONE and collapse instead.
        mAddAFriendBtn.setVisibility(show ? VISIBLE : INVISIBLE);
        mAddAFriendBtn.setOnClickListener(onClickListener);
    }

    @Override
    public void setTitle(int resid) {
        // Resolves the string and then goes through setTitle(String), so the case rules below
        // still apply.
        setTitle(mTitle.getResources().getString(resid));
    }

    /**
     * When dontCheckTupper is false, upper-casing wins if both resource flags are true, and a null
     * title skips conversion. Either way the title is made visible again, undoing setTabs, but the
     * tabs are not hidden.
     */
    public void setTitle(String s, boolean dontCheckTupper) {

        if (!dontCheckTupper) {
            if (s != null && getResources().getBoolean(R.bool.toupper_header)) {
                s = s.toUpperCase();
            } else if (s != null && getResources().getBoolean(R.bool.to_lowercase_header)) {
                s = s.toLowerCase();
            }
        }
        mTitle.setVisibility(VISIBLE);
        mTitle.setText(s);
    }

    public void setTitle(String s) {
        setTitle(s, false);
    }

    public void setTitleColor(int color) {
        mTitle.setTextColor(color);
    }

    public void showBackButton(boolean shouldShowButton, OnClickListener listener) {
        mBackButton.setVisibility(shouldShowButton ? VISIBLE : INVISIBLE);
        mBackButton.setOnClickListener(listener);
    }

    /**
     * Passing null makes the button fall back to mHomeClickListener.
     */
    public void showHomeButton(boolean shouldShowButton) {
        showHomeButton(shouldShowButton, null);
    }

    public void lockHeader(Boolean shouldLockHeader) {
        mLockHeader = shouldLockHeader;
    }

    public void showXButton(boolean shouldShowButton, OnClickListener listener) {
        mXButton.setVisibility(shouldShowButton ? VISIBLE : INVISIBLE);
        mXButton.setOnClickListener(listener);
    }

    public void showHomeButton(boolean shouldShowButton, OnClickListener listener) {
        mHomeButton.setVisibility(shouldShowButton ? VISIBLE : GONE);
        OnClickListener listenerToUse = (listener == null) ? mHomeClickListener : listener;
        mHomeButton.setOnClickListener(listenerToUse);
    }

    /**
     * When has_biz_search is false, the listener is not stored and the action button is left
     * exactly as it was.
     */
    public void showSearchButton(SearchListener searchListener) {
        if (getResources().getBoolean(R.bool.has_biz_search)) {
            mSearchListener = searchListener;
            showActionImageButton(R.drawable.search, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSearchPanel();
                }
            });
        }
    }

    public void showActionImageButton(int res, OnClickListener onClickListener) {
        // A resource id of 0 hides the button and leaves its previous image and listener attached.
        if (0 == res) {
            mActionImageButton.setVisibility(GONE);
        } else {
            mActionImageButton.setVisibility(VISIBLE);
            mActionImageButton.setImageResource(res);
            mActionImageButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * selectedTabNum 0 highlights tab 1 and 1 highlights tab 2; any other value leaves both in the
     * deselected color. When to_upper_header_tabs is true, both titles must be non-null.
     */
    public void setTabs(String tab1Title, String tab2Title, OnClickListener tab1OnClickListener, OnClickListener tab2OnClickListener, int selectedTabNum) {
        mTitle.setVisibility(GONE);
        mTabs.setVisibility(VISIBLE);
        int selectedColor = getResources().getColor(R.color.tab_selected);
        int deselectedColor = getResources().getColor(R.color.tab_unselected);
        
        if (getResources().getBoolean(R.bool.to_upper_header_tabs)) {
            tab1Title = tab1Title.toUpperCase();
            tab2Title = tab2Title.toUpperCase();
        }
        TextView tab1 = (TextView) mTabs.findViewById(R.id.tab_1);
        tab1.setText(tab1Title);
        tab1.setOnClickListener(tab1OnClickListener);
        tab1.setTextColor(0 == selectedTabNum ? selectedColor : deselectedColor);
        TextView tab2 = (TextView) mTabs.findViewById(R.id.tab_2);
        tab2.setText(tab2Title);
        tab2.setOnClickListener(tab2OnClickListener);
        tab2.setTextColor(1 == selectedTabNum ? selectedColor : deselectedColor);
    }

    public void hideSearchPanel() {
        // This fires afterTextChanged, so the listener gets doSearch("") before onSearchCancelled.
        mSearchEdit.setText("");
        mSearchPanel.setVisibility(GONE);
        ViewUtils.hideKeyboard(mSearchEdit);
        if (mSearchListener != null) {
            mSearchListener.onSearchCancelled();
        }
    }

    public void resetSearchPanel() {
        // Like hideSearchPanel, this clearing fires doSearch("") through the text watcher.
        mSearchEdit.setText("");
    }

    public void gotoHome() {
        // Opens HomeActivity with CLEAR_TOP and NEW_TASK and finishes the current activity; the
        // context must be an Activity.
        if (!mLockHeader) {
            Intent intent = new Intent(getContext(), HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity)getContext()).startActivity(intent);
            ((Activity)getContext()).overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.hold);
            ((Activity)getContext()).finish();
        }
    }


    public void hideHeader() {
        setVisibility(GONE);
    }

    public void showHeader() {
        setVisibility(VISIBLE);

    }

    @Override
    protected void onFinishInflate() {
        // The regular font is applied to every child first, and the bold pass then overrides it
        // when bold_header is true.
        FontUtils.setFontForChilds(this, FontUtils.Font.PROXIMA_REGULAR);
        mTitle = (TextView) findViewById(R.id.header_title);

        if (getResources().getBoolean(R.bool.bold_header)) {
            FontUtils.setFontForChilds(this, FontUtils.Font.PROXIMA_BOLD);
        }
        mTabs = findViewById(R.id.tabs);
        mRewardBtn = findViewById(R.id.rewards_btn);
        // Caches the count TextView in the tag so that showRewardButton avoids a findViewById on
        // each call.
        mRewardBtn.setTag(mRewardBtn.findViewById(R.id.reward_btn_text));
        mAddAFriendBtn = findViewById(R.id.add_a_friend_btn);
        mBackButton = (ImageView) findViewById(R.id.header_back);
        mHomeButton = (ImageView) findViewById(R.id.header_home);
        mHomeClickListener = new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                gotoHome();
            }
        };
        mHomeButton.setOnClickListener(mHomeClickListener);
        mActionImageButton = (ImageView) findViewById(R.id.header_action_img);

        mSearchPanel = findViewById(R.id.search_panel);
        mSearchEdit = (EditText) mSearchPanel.findViewById(R.id.search_edit);
        // The keyboard search action runs doSearch only when a listener is set, and the keyboard
        // is hidden only in that case; setOnSearchButtonPressed can replace this listener later.
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    if (mSearchListener != null) {
                        KeyboardUtils.hideKeyboardWitoutView((Activity) getContext());
                        mSearchListener.doSearch(textView.getText().toString());
                    }
                }
                return false;
            }
        });
        // Fires for programmatic setText too, so clearing the field also triggers a search with
        // the empty string.
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mSearchListener != null) {
                    mSearchListener.doSearch(mSearchEdit.getText().toString());
                }
            }
        });

        TextView searchCancel = (TextView) mSearchPanel.findViewById(R.id.search_cancel);
        searchCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSearchPanel();
            }
        });
        if (getResources().getBoolean(R.bool.bold_search_cancel_btn)) {
            searchCancel.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.PROXIMA_BOLD));
        } else {
            searchCancel.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.PROXIMA_REGULAR));
        }

        mSearchPanel.setVisibility(GONE);

        // Must be assigned before clear(), which calls showXButton on it.
        mXButton = (ImageView) findViewById(R.id.header_x);
        clear();
    }

    private void initPadding() {
        setPadding(0, getStatusBarHeight(), 0, 0);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; an id of 0 means it is
        // missing and the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void showSearchPanel() {
        mSearchPanel.setVisibility(VISIBLE);
        // Focus, the soft keyboard and the analytics event wait 300 ms after the panel becomes
        // visible; each time the panel opens, one event is sent.
        mSearchPanel.postDelayed(new Runnable() {

            @Override
            public void run() {
                mSearchEdit.requestFocus();
                ViewUtils.showKeyboard(mSearchEdit);
                Analytics.sendEvent("Search icon");
            }
        }, 300);
    }

}
