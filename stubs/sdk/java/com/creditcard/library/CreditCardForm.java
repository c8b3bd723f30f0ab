// Stand-in for com.creditcard.library.CreditCardForm, a card-entry widget library not served by
// any registry: a small working form built in code (card number, expiry MM/YY, CVV and a submit
// button). Submit hands the entered values to AddCreditCardCallback.addCreditCard under the keys
// KEY_CARD_NUMBER, KEY_EXPIRY and KEY_CVV.
package com.creditcard.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class CreditCardForm extends LinearLayout {

    public static final String KEY_CARD_NUMBER = "cardNumber";
    public static final String KEY_EXPIRY = "expiry";
    public static final String KEY_CVV = "cvv";

    public interface AddCreditCardCallback {
        void addCreditCard(Map<String, String> creditCardDetails);
    }

    private EditText mCardNumber;
    private EditText mExpiry;
    private EditText mCvv;
    private AddCreditCardCallback mListener;

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mCardNumber = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER);
        mExpiry = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        mCvv = addField(context, "CVV", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Button submit = new Button(context);
        submit.setText("Add card");
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Map<String, String> details = new HashMap<>();
                    details.put(KEY_CARD_NUMBER, mCardNumber.getText().toString().replace(" ", ""));
                    details.put(KEY_EXPIRY, mExpiry.getText().toString().trim());
                    details.put(KEY_CVV, mCvv.getText().toString().trim());
                    mListener.addCreditCard(details);
                }
            }
        });
        addView(submit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private EditText addField(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public void setListener(AddCreditCardCallback listener) {
        mListener = listener;
    }

    public void clearCreditCardFields() {
        mCardNumber.setText("");
        mExpiry.setText("");
        mCvv.setText("");
    }

    /** The field that has the focus, or the card number field when none has. */
    public View getFocusedView() {
        View focused = findFocus();
        return focused != null ? focused : mCardNumber;
    }
}
