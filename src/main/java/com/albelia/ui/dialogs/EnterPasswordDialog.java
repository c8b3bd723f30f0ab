package com.albelia.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.Pref;
import com.albelia.R;

/**
 * Asks for the 4-digit PIN, under the "title" extra. The fourth digit ends the dialog: RESULT_OK
 * with the PIN under "code", or RESULT_WRONG_PIN when a PIN cached by Pref.cachedPin is still valid
 * and differs. Without a cached PIN the server checks it. "Forgot" returns RESULT_FORGOT_PIN.
 */
public class EnterPasswordDialog extends Activity {

    public static final int RESULT_WRONG_PIN = -3;
    public static final int RESULT_FORGOT_PIN = -4;
    private static final int PIN_LENGTH = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_enter_password);

        ((TextView) findViewById(R.id.dialog_title)).setText(getIntent().getStringExtra("title"));

        EditText pin = (EditText) findViewById(R.id.dialog_pin);
        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == PIN_LENGTH) {
                    onPinEntered(s.toString());
                }
            }
        });

        findViewById(R.id.dialog_forgot_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_FORGOT_PIN);
                finish();
            }
        });
    }

    private void onPinEntered(String code) {
        String cachedPin = Pref.getCachedPin();
        if (!TextUtils.isEmpty(cachedPin) && !cachedPin.equals(code)) {
            setResult(RESULT_WRONG_PIN);
        } else {
            Intent data = new Intent();
            data.putExtra("code", code);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
