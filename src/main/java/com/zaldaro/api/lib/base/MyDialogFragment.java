package com.zaldaro.api.lib.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Simple dialog with a title and a message that survives configuration changes.
 */
public class MyDialogFragment extends DialogFragment {

    public static final String TITLE_KEY = "TITLE_KEY";
    public static final String MESSAGE_KEY = "MESSAGE_KEY";

    public String title;
    public String message;

    /**
     * The texts are plain fields, not arguments, so after recreation they come only from the
     * bundle written in onSaveInstanceState.
     */
    public static MyDialogFragment newInstance(String title, String message) {
        final MyDialogFragment dialog = new MyDialogFragment();

        dialog.title = title;
        dialog.message = message;

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // restore the texts after a configuration change
        if (savedInstanceState != null) {
            // Bundle values replace the fields, and a missing key gives null.
            title = savedInstanceState.getString(TITLE_KEY);
            message = savedInstanceState.getString(MESSAGE_KEY);
        }
        return (new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .create());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // kept so the dialog can be recreated in onCreateDialog
        outState.putString(TITLE_KEY, title);
        outState.putString(MESSAGE_KEY, message);
    }

}
