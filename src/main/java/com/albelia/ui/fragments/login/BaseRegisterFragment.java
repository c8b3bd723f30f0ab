package com.albelia.ui.fragments.login;

import android.text.TextUtils;

import com.albelia.R;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.login.Register;

/**
 * Base of the registration screens: the argument keys and the Register call.
 */
public abstract class BaseRegisterFragment extends BaseLoginFragment {

    protected static final String ARG_FIRST_NAME = "first_name";
    protected static final String ARG_LAST_NAME = "last_name";
    protected static final String ARG_EMAIL = "email";
    protected static final String ARG_BIRTH_DATE = "BOD";

    /**
     * Sends Register once the names, the e-mail and a 4-digit PIN are given. The birth date is
     * optional and comes as shown on screen, "d/m/yyyy"; it is sent as DOB year first,
     * "yyyy-m-d", the form the user details carry under BOD.
     */
    protected void register(String firstName, String lastName, String email, String pin, String birthDate) {
        // A PIN shorter than four digits is listed with the empty fields.
        String fullPin = pin.length() < 4 ? "" : pin;
        if (validateFilled(new String[] {firstName, lastName, email, fullPin},
                new int[] {R.string.first_name, R.string.last_name, R.string.email_address, R.string.pin_label})) {
            if (!APIMethod.showNetworkNotAvailError(getActivity())) {
                loginInBackground(new Register(getActivity(), firstName, lastName, email, pin, toServerDate(birthDate), null));
            }
        }
    }

    private static String toServerDate(String birthDate) {
        if (TextUtils.isEmpty(birthDate)) {
            return "";
        }
        String[] parts = birthDate.split("/");
        return parts[2] + "-" + parts[1] + "-" + parts[0];
    }
}
