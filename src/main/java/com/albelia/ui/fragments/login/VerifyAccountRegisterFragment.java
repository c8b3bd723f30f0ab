package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.ui.fragments.BaseFragment;

/**
 * The step after registration: asks the user to verify the account through the e-mail sent to
 * the given address. Nothing in this app opens it (ObjectBuilder.buildVerifyAccount has no caller).
 */
public class VerifyAccountRegisterFragment extends BaseFragment {

    private static final String ARG_EMAIL = "email";

    public VerifyAccountRegisterFragment() {
    }

    /**
     * skipJn has no use on this screen.
     */
    public static VerifyAccountRegisterFragment newInstance(String email, boolean skipJn) {
        VerifyAccountRegisterFragment fragment = new VerifyAccountRegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_verify_account, container, false);
        ((TextView) view.findViewById(R.id.login_verify_text)).setText(
                String.format(getString(R.string.login_verify_text), getArguments().getString(ARG_EMAIL)));
        return view;
    }
}
