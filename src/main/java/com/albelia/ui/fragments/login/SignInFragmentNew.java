/*
 * A sign-in screen that takes an e-mail and a PIN. The e-mail is prefilled with the address that
 * logInToApp stored at the last successful login. On submit, both fields must be non-empty and the
 * network must be available before loginInBackground sends Login; on success it records the login
 * and opens the home screen. The register link opens the registration form carrying the e-mail
 * typed so far.
 */
package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.albelia.ObjectBuilder;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.login.Login;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;

/**
 * Sign in with an e-mail and a password (the 4-digit PIN), with a way to register.
 */
public class SignInFragmentNew extends BaseLoginFragment {

    private EditText mEmail;
    private EditText mPassword;

    public SignInFragmentNew() {
    }

    public static SignInFragmentNew newInstance() {
        SignInFragmentNew fragment = new SignInFragmentNew();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            // This screen has no back button, only its title.
            getHeader().setTitle(R.string.login_sign_in);
        }
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.login_sign_in, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        mEmail = (EditText) view.findViewById(R.id.login_email);
        mPassword = (EditText) view.findViewById(R.id.login_password);
        // The address of the last login is offered again.
        mEmail.setText(Pref.getPrefString("last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email", ""));

        view.findViewById(R.id.login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignIn();
            }
        });

        view.findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail typed so far is carried over to the registration form.
                switchFragment(ObjectBuilder.buildRegisterFragment("", "", mEmail.getText().toString().trim(), ""));
            }
        });
        return view;
    }

    private void onSignIn() {
        KeyboardUtils.hideKeyboard(mEmail);
        // The e-mail is trimmed but the password is used exactly as typed.
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();

        // Only emptiness is checked here: a PIN such as "12" passes and is left for the server to
        // judge.
        if (validateFilled(new String[] {email, password}, new int[] {R.string.email_address, R.string.pin_label})) {
            // The request goes ahead only when this call returns false; otherwise it has already
            // shown the network error.
            if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                // On success, loginInBackground fetches the user details and calls logInToApp; on
                // failure it shows the server's text.
                loginInBackground(new Login(getActivity(), email, password));
            }
        }
    }
}
