package com.albelia.ui.fragments.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.fragments.BaseFragment;
import com.albelia.utils.FontUtils;

/**
 * The step after registration: asks the user to verify the account through the e-mail sent to
 * the given address, then continues to the home screen.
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
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.login_verify_title);
        }
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.login_verify_account, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        ((TextView) view.findViewById(R.id.login_verify_text)).setText(
                String.format(getString(R.string.login_verify_text), getArguments().getString(ARG_EMAIL)));

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), HomeActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }
            }
        });
        return view;
    }
}
