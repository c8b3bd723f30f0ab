package com.albelia.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.albelia.R;

/**
 * A yes/no question. Started for a result with the extras "title" (optional), "message",
 * "yes_button" and "no_button", it returns RESULT_OK for yes and RESULT_CANCELED otherwise.
 */
public class YesNoDialog extends Activity {

    /**
     * Shows the question as a plain dialog, because a listener cannot travel in an Intent. Yes
     * calls the listener and no only closes. No activity result is sent, so a caller that also
     * handles requestCode in onActivityResult does not run the action twice.
     */
    public static void show(Activity activity, int requestCode, String title, String message,
            String yesText, String noText, final OnDialogClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(yesText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onYesDefaultClick();
            }
        });
        builder.setNegativeButton(noText, null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_yes_no);

        TextView title = (TextView) findViewById(R.id.dialog_title);
        String titleText = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(titleText)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(titleText);
        }
        ((TextView) findViewById(R.id.dialog_message)).setText(getIntent().getStringExtra("message"));

        TextView yes = (TextView) findViewById(R.id.dialog_yes);
        yes.setText(getIntent().getStringExtra("yes_button"));
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        TextView no = (TextView) findViewById(R.id.dialog_no);
        no.setText(getIntent().getStringExtra("no_button"));
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
