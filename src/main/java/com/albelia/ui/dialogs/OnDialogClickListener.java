package com.albelia.ui.dialogs;

/**
 * Called when the main button of an {@link ErrorDialog} or the yes button of a
 * {@link YesNoDialog} shown through its static show() is pressed.
 */
public interface OnDialogClickListener {
    void onYesDefaultClick();
}
