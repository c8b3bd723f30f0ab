/*
 * Fills a layout from the starting Intent's extras in onCreate and answers through setResult and
 * finish; the field is read only when OK is pressed, so the value returned is the text present at
 * that moment.
 */
package com.albelia.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.albelia.R;

/**
 * Asks for one line of text. Started for a result with the extras "message", "right_button" (OK),
 * "left_button" (cancel) and "input_type". OK returns RESULT_OK with the text under "value"; cancel
 * returns RESULT_CANCELED.
 */
public class EditTextDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android rejects window features requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_edit_text);

        ((TextView) findViewById(R.id.dialog_message)).setText(getIntent().getStringExtra("message"));

        // Final so the OK listener below can read it when clicked.
        final EditText input = (EditText) findViewById(R.id.dialog_input);
        // Without an "input_type" extra the field takes plain text.
        input.setInputType(getIntent().getIntExtra("input_type", InputType.TYPE_CLASS_TEXT));

        TextView ok = (TextView) findViewById(R.id.dialog_right_button);
        ok.setText(getIntent().getStringExtra("right_button"));
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("value", input.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });

        TextView cancel = (TextView) findViewById(R.id.dialog_left_button);
        cancel.setText(getIntent().getStringExtra("left_button"));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the caller receives the default RESULT_CANCELED with no
                // data.
                finish();
            }
        });
    }
}
