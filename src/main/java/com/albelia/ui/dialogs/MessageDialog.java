package com.albelia.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.albelia.R;

/**
 * A message with a title and one button. Started for a result with the extras "title", "message"
 * and "button"; the button returns RESULT_OK.
 */
public class MessageDialog extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);

        ((TextView) findViewById(R.id.dialog_title)).setText(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.dialog_message)).setText(getIntent().getStringExtra("message"));

        TextView button = (TextView) findViewById(R.id.dialog_button);
        button.setText(getIntent().getStringExtra("button"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
