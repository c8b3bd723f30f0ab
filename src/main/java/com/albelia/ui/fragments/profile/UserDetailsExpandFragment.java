/*
 * Builds the profile rows and routes each tap. The details and payments rows first fetch data
 * through loadAndOpen and then push an edit screen with it, history replaces this screen, and
 * logout goes to the base class's confirmation dialog. loadAndOpen runs GetUserDetails and, for
 * payments only, GetPaymentMethods one after the other on a worker thread. It remembers the call
 * that failed and passes the outcome to the UI thread, which either shows that call's error text
 * or opens the screen.
 */
package com.albelia.ui.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelia.ObjectBuilder;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetPaymentMethods;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.PaymentMethod;
import com.albelia.data.UserDetails;
import com.albelia.ui.dialogs.ErrorDialog;
import com.albelia.utils.FontUtils;

import java.util.ArrayList;

/**
 * The profile screen: rows for personal details, payment methods, history, partners and logout.
 * The partners row is wired by the flavour's subclass.
 */
public class UserDetailsExpandFragment extends UserDetailsFragmentBase {

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public UserDetailsExpandFragment() {
    }

    public static UserDetailsExpandFragment newInstance() {
        UserDetailsExpandFragment fragment = new UserDetailsExpandFragment();
        // An empty Bundle is set so that getArguments returns a Bundle rather than null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.profile_user_details, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        view.findViewById(R.id.edit_my_profile_information).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false opens the account editor, which needs only the user details.
                loadAndOpen(false);
            }
        });
        view.findViewById(R.id.edit_payment_methods).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true also loads the payment methods, which EditPaymentFragment receives together
                // with the details.
                loadAndOpen(true);
            }
        });
        view.findViewById(R.id.history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // History's Back replaces it with the profile again.
                replaceFragment(ObjectBuilder.buildHistoryFragment());
            }
        });
        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutPopup();
            }
        });
        return view;
    }

    /**
     * Fetches the user details (and, for the payment screen, the payment methods) off the UI
     * thread, then pushes the edit screen. A failed call shows the server's text.
     */
    private void loadAndOpen(final boolean payments) {
        // When the helper reports no network, nothing is loaded and the loader is never shown.
        if (APIMethod.showNetworkNotAvailError(getActivity())) {
            return;
        }
        final Context context = getActivity();
        // The loader is hidden only inside the posted runnable, so it stays up for the whole
        // fetch.
        showLoader(true);
        new Thread(new Runnable() {
            private UserDetails mUserDetails;
            private ArrayList<PaymentMethod> mMethods;
            // Holds whichever call failed, so the dialog shows that call's return string; null
            // means every call that was made succeeded.
            private APIMethod mFailed;

            @Override
            public void run() {
                GetUserDetails details = new GetUserDetails(context);
                details.call();
                mUserDetails = details.getResult();
                // A failed details call skips the payment methods call entirely, so at most one
                // failure is recorded.
                if (details.getErrorCode() != 0) {
                    mFailed = details;
                } else if (payments) {
                    GetPaymentMethods methods = new GetPaymentMethods(context, 0, false, 0);
                    methods.call();
                    mMethods = methods.getResult();
                    if (methods.getErrorCode() != 0) {
                        mFailed = methods;
                    }
                }

                // If the fragment was detached during the calls, the result is dropped.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The loader is hidden before the detach check, so it does not stay up
                            // after an early return.
                            showLoader(false);
                            if (getActivity() == null) {
                                return;
                            }
                            if (mFailed != null) {
                                ErrorDialog.show(getActivity(), getString(R.string.error), mFailed.getReturnString(),
                                        getString(R.string.ok), null);
                            } else if (payments) {
                                // mMethods is set only when payments is true, which is the only
                                // path that reads it.
                                switchFragment(EditPaymentFragment.newInstance(mUserDetails, mMethods));
                            } else {
                                switchFragment(ObjectBuilder.buildEditAccountFragment(mUserDetails));
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
