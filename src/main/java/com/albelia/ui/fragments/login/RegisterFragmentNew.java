/*
 * A registration form whose first name, last name, e-mail and birth date are filled from the
 * arguments given to newInstance. On submit, the keyboard is hidden and
 * BaseRegisterFragment.register receives the trimmed names and e-mail, the untrimmed PIN and the
 * birth date text. register checks the fields and, when the network is available, sends the
 * Register call. The header shows a title and a back button.
 */
package com.albelia.ui.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.R;
import com.albelia.utils.FontUtils;
import com.albelia.utils.KeyboardUtils;

/**
 * The registration form, prefilled from the arguments. The birth date field (birth_day) only
 * shows the "BOD" argument here; the flavour adds a date picker to it.
 */
public class RegisterFragmentNew extends BaseRegisterFragment {

    private EditText mFirstName;
    private EditText mLastName;
    private EditText mEmail;
    private EditText mPassword;
    /**
     * A TextView rather than an EditText, so this screen only displays the date it was given.
     */
    private TextView mBirthDay;

    public RegisterFragmentNew() {
    }

    /**
     * The birth date is in the form shown on screen, "d/m/yyyy", or empty.
     */
    public static RegisterFragmentNew newInstance(String firstName, String lastName, String email, String birthDate) {
        RegisterFragmentNew fragment = new RegisterFragmentNew();
        Bundle args = new Bundle();
        args.putString(ARG_FIRST_NAME, firstName);
        args.putString(ARG_LAST_NAME, lastName);
        args.putString(ARG_EMAIL, email);
        // The date goes through unchanged; register later reorders "7/3/1990" into "1990-3-7"
        // before sending.
        args.putString(ARG_BIRTH_DATE, birthDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void updateHeader() {
        if (getHeader() != null) {
            getHeader().clear();
            getHeader().setTitle(R.string.login_register);
            getHeader().showBackButton(true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click can arrive after the fragment has lost its activity, so the back
                    // press is skipped in that case.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }
    }

    @Override
    public View handleCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.login_register, container, false);
        FontUtils.setFontForChilds(view, FontUtils.Font.PROXIMA_REGULAR);

        mFirstName = (EditText) view.findViewById(R.id.first_name);
        mLastName = (EditText) view.findViewById(R.id.last_name);
        mEmail = (EditText) view.findViewById(R.id.email);
        mPassword = (EditText) view.findViewById(R.id.password);
        mBirthDay = (TextView) view.findViewById(R.id.birth_day);

        mFirstName.setText(getArguments().getString(ARG_FIRST_NAME));
        mLastName.setText(getArguments().getString(ARG_LAST_NAME));
        mEmail.setText(getArguments().getString(ARG_EMAIL));
        // Whatever this shows is what register receives; an empty field sends "" as the date.
        mBirthDay.setText(getArguments().getString(ARG_BIRTH_DATE));

        view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any field of the form works for hiding the keyboard; the first name field is the
                // one passed.
                KeyboardUtils.hideKeyboard(mFirstName);
                // The PIN is not trimmed. register treats a PIN shorter than four characters as
                // empty, so "12" is reported as a missing PIN.
                register(mFirstName.getText().toString().trim(), mLastName.getText().toString().trim(),
                        mEmail.getText().toString().trim(), mPassword.getText().toString(),
                        mBirthDay.getText().toString());
            }
        });
        return view;
    }
}
