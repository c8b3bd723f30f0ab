package com.albelia.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A plain dialog with a title, a message, one button and an optional second one. An empty title
 * shows no title and an empty second button text shows no second button. The dialog can only be
 * closed with its buttons. The main button calls the listener, if one is given. The request codes
 * are taken for the callers' sake only: no activity result is sent, so an action that a caller
 * also handles in onActivityResult runs once, through the listener.
 */
public class ErrorDialog {

    public static void show(Context context, String title, String message, String button,
            String secondButton) {
        build(context, title, message, button, secondButton, null).show();
    }

    public static void show(Context context, int requestCode, String title, String message,
            String button, String secondButton, OnDialogClickListener listener) {
        build(context, title, message, button, secondButton, listener).show();
    }

    public static void show(int requestCode, Context context, String title, String message,
            String button, OnDialogClickListener listener) {
        build(context, title, message, button, null, listener).show();
    }

    /**
     * Shows the message with the given gravity (0 keeps the default), horizontal padding in dp and
     * line spacing multiplier, e.g. for a list of lines.
     */
    public static void show(Context context, String title, String message, String button,
            int messageGravity, int messagePaddingDp, float lineSpacing) {
        AlertDialog dialog = build(context, title, message, button, null, null);
        dialog.show();
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageGravity != 0) {
            messageView.setGravity(messageGravity);
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, messagePaddingDp,
                context.getResources().getDisplayMetrics());
        messageView.setPadding(padding, messageView.getPaddingTop(), padding,
                messageView.getPaddingBottom());
        messageView.setLineSpacing(0, lineSpacing);
    }

    private static AlertDialog build(Context context, String title, String message, String button,
            String secondButton, final OnDialogClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onYesDefaultClick();
                }
            }
        });
        if (!TextUtils.isEmpty(secondButton)) {
            builder.setNegativeButton(secondButton, null);
        }
        return builder.create();
    }
}
