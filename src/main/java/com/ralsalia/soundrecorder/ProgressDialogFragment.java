/*
 * A DialogFragment whose dialog is an indeterminate ProgressDialog; neither a title nor a message
 * is set here.
 */
package com.ralsalia.soundrecorder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog shown while files are deleted.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, so a recreated fragment needs no saved state.
     */
    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate mode shows a spinner with no progress value to update.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
