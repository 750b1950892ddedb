/*
 * Builds an alert dialog whose title and message are string resource IDs stored in the fragment
 * arguments. newInstance writes those IDs and onCreateDialog reads them, so the fragment should be
 * created through newInstance. An ID of zero or below leaves that part of the dialog empty.
 */
package com.ralsalia.soundrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class ErrorDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    public static ErrorDialogFragment newInstance(int titleID, int messageID) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE, titleID);
        args.putInt(KEY_MESSAGE, messageID);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // init dialog window
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button gets no listener, so tapping it only dismisses the dialog.
        builder.setPositiveButton(R.string.button_ok, null).setCancelable(false);
        // set title if title's resourceID is valid
        if (args.getInt(KEY_TITLE) > 0) {
            builder.setTitle(getString(args.getInt(KEY_TITLE)));
        }
        // set dialog content
        if (args.getInt(KEY_MESSAGE) > 0) {
            builder.setMessage(getString(args.getInt(KEY_MESSAGE)));
        }

        return builder.create();
    }

}
