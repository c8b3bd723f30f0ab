package com.albelia.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.MCApp;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.data.Business;
import com.albelia.data.Reward;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.ui.fragments.dinein.CodeScreenLauncher;
import com.albelia.ui.fragments.dinein.HomeDineInLoader;
import com.albelia.utils.SafeOnClickListener;

import java.util.ArrayList;

/**
 * Home dashboard: the rewards widget of the flavour plus the entries to dine in, the locations and
 * the user's account. While shown, it is the app's widget and benefit listener, so the loads in
 * MCApp refresh the widget.
 */
public abstract class HomeFragment extends BaseFragment {

    public interface WidgetUpdating {
        void onNikoovimChanged();
    }

    public interface BenefitUpdating {
        void onBenefitChanged();
    }

    private static final int REQUEST_PIN = 124;

    /**
     * True while the user browses without an account.
     */
    protected boolean mIsCameFromBrowseApp;

    private final WidgetUpdating mWidgetUpdating = new WidgetUpdating() {
        @Override
        public void onNikoovimChanged() {
            updateWidget();
        }
    };

    private final BenefitUpdating mBenefitUpdating = new BenefitUpdating() {
        @Override
        public void onBenefitChanged() {
            updateWidget();
        }
    };

    /**
     * Binds the widget views inside the home view. Called once the view is inflated.
     */
    protected abstract void initWidget(ViewGroup view);

    /**
     * Refreshes the widget; may be called on any thread.
     */
    protected abstract void updateWidget();

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mIsCameFromBrowseApp = Pref.getPrefBoolean(Pref.CAME_FROM_BROWSE_APP);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.frag_home, container, false);
        view.findViewById(R.id.home_dine_in).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                dineIn();
            }
        });
        view.findViewById(R.id.home_locations).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                openMainScreen(MainActivity.SCREEN_LOCATIONS);
            }
        });
        view.findViewById(R.id.home_my_account).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                openMainScreen(MainActivity.SCREEN_PROFILE);
            }
        });
        initWidget(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MCApp app = (MCApp) getActivity().getApplicationContext();
        app.setWidgetListener(mWidgetUpdating);
        app.setBenefitListener(mBenefitUpdating);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer home screen may have registered already; its listeners stay.
        MCApp app = (MCApp) getActivity().getApplicationContext();
        if (app.getWidgetListner() == mWidgetUpdating) {
            app.setWidgetListener(null);
            app.setBenefitListener(null);
        }
    }

    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().setTitle(R.string.app_name);
        getHeader().showRewardButton(true, Pref.getPrefInt("header_rewards_count"));
        getHeader().refreshRewardsCounter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PIN && resultCode == Activity.RESULT_OK) {
            loadCode(data.getStringExtra("code"));
        }
    }

    private void openMainScreen(int screen) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.putExtra("start_screen", screen);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /**
     * The PIN cached by the last dine-in is used while it is valid; otherwise the user enters it.
     */
    private void dineIn() {
        String pin = Pref.getCachedPin();
        if (TextUtils.isEmpty(pin)) {
            Intent intent = new Intent(getActivity(), EnterPasswordDialog.class);
            intent.putExtra("title", getString(R.string.dine_in_password_dialog_title));
            startActivityForResult(intent, REQUEST_PIN);
        } else {
            loadCode(pin);
        }
    }

    /**
     * Finds the nearby business and the user's code for it, then opens the code screen.
     */
    private void loadCode(final String pin) {
        HomeDineInLoader loader = new HomeDineInLoader(getActivity(), pin);
        loader.setOnDineInResultListener(new HomeDineInLoader.OnDineInResultListener() {
            @Override
            public void onCodeRetrieved(Business b, String code, String showText, boolean isPayFull, ArrayList<Reward> rewards) {
                Pref.cachedPin(pin);
                new CodeScreenLauncher(b, code, showText, rewards, true, false, true, b.getIsQuickPay())
                        .launch(getActivity());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == HomeDineInLoader.WRONG_4_DIGITS_PIN) {
                    Pref.clearCachedPin();
                }
                if (getActivity() != null) {
                    ErrorDialog.show(getActivity(), getString(R.string.error), errorMessage, getString(R.string.ok), null);
                }
            }
        });
        loader.show();
    }
}
