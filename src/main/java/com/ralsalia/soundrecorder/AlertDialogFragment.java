/*
 * Dialog fragments built from resource ids that a builder stores in the arguments Bundle, so the
 * fragment manager can recreate them. onCreateDialog reads the ids back through createBuilder,
 * where an absent id reads as 0 and leaves that part out. The plain fragment wires its done button
 * to mDoneListener; EditTextDialogFragment adds an edit field filled from the default text and
 * selection and hands the field's text to its own listener. Listeners live in fields, not in the
 * arguments, so a dialog recreated after a configuration change has none until they are set again.
 */
package com.ralsalia.soundrecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * A dialog fragment made by its builders: icon, title, message or layout, a done button that
 * calls the done listener and a cancel button that only closes.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * Argument keys shared by both builders and both fragments.
     */
    private static final String KEY_ICON = "icon";
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_LAYOUT = "layout";
    private static final String KEY_DONE = "done";
    private static final String KEY_CANCEL = "cancel";
    private static final String KEY_DEFAULT = "default";
    private static final String KEY_SELECTION = "selection";

    private DialogInterface.OnClickListener mDoneListener;
    private DialogInterface.OnDismissListener mDismissListener;

    public static class AlertDialogFragmentBuilder {
        /**
         * Protected so EditDialogFragmentBuilder adds its default text to the same Bundle that
         * create hands to the fragment.
         */
        protected final Bundle mBundle = new Bundle();

        public AlertDialogFragmentBuilder setIcon(int iconId) {
            mBundle.putInt(KEY_ICON, iconId);
            return this;
        }

        public AlertDialogFragmentBuilder setTitle(int titleId) {
            mBundle.putInt(KEY_TITLE, titleId);
            return this;
        }

        public AlertDialogFragmentBuilder setMessage(int messageId) {
            mBundle.putInt(KEY_MESSAGE, messageId);
            return this;
        }

        public AlertDialogFragmentBuilder setLayout(int layoutId) {
            mBundle.putInt(KEY_LAYOUT, layoutId);
            return this;
        }

        public AlertDialogFragmentBuilder setDoneTitle(int doneId) {
            mBundle.putInt(KEY_DONE, doneId);
            return this;
        }

        public AlertDialogFragmentBuilder setCancelTitle(int cancelId) {
            mBundle.putInt(KEY_CANCEL, cancelId);
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(mBundle);
            return fragment;
        }
    }

    public static class EditDialogFragmentBuilder extends AlertDialogFragmentBuilder {

        /**
         * selection is the cursor index; it is clamped to the text length when the dialog is
         * built.
         */
        public EditDialogFragmentBuilder setDefault(String text, int selection) {
            mBundle.putString(KEY_DEFAULT, text);
            mBundle.putInt(KEY_SELECTION, selection);
            return this;
        }

        /**
         * The covariant return type lets callers use the edit fragment's listener setter without a
         * cast.
         */
        @Override
        public EditTextDialogFragment create() {
            EditTextDialogFragment fragment = new EditTextDialogFragment();
            fragment.setArguments(mBundle);
            return fragment;
        }
    }

    public void setOnDoneListener(DialogInterface.OnClickListener listener) {
        mDoneListener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    /**
     * Bundle.getInt returns 0 for a missing key, and 0 is never a valid resource id, so 0 means
     * the part was not set; the done button is left to each caller because the two fragments wire
     * it differently.
     */
    protected AlertDialog.Builder createBuilder() {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getInt(KEY_ICON) != 0) {
            builder.setIcon(args.getInt(KEY_ICON));
        }
        if (args.getInt(KEY_TITLE) != 0) {
            builder.setTitle(args.getInt(KEY_TITLE));
        }
        if (args.getInt(KEY_MESSAGE) != 0) {
            builder.setMessage(args.getInt(KEY_MESSAGE));
        }
        if (args.getInt(KEY_LAYOUT) != 0) {
            // Inflated with a null root, so the layout's root layout params are not applied.
            builder.setView(getActivity().getLayoutInflater().inflate(args.getInt(KEY_LAYOUT), null));
        }
        if (args.getInt(KEY_CANCEL) != 0) {
            // A null listener makes the cancel button just dismiss the dialog.
            builder.setNegativeButton(args.getInt(KEY_CANCEL), null);
        }
        return builder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createBuilder();
        if (getArguments().getInt(KEY_DONE) != 0) {
            // mDoneListener is read when the dialog is created, so it must be set before the
            // fragment is shown; setting it later has no effect on the button.
            builder.setPositiveButton(getArguments().getInt(KEY_DONE), mDoneListener);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // super is called first so the fragment is dismissed before the caller's listener runs.
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * The name dialog: an edit field filled with the default text; done hands its text on.
     */
    public static class EditTextDialogFragment extends AlertDialogFragment {
        private EditTextDoneListener mEditTextDoneListener;
        private EditText mEditText;

        public interface EditTextDoneListener {
            void onClick(String text);
        }

        public void setOnEditTextDoneListener(EditTextDoneListener listener) {
            mEditTextDoneListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            // A new field is made on each onCreateDialog, so the listener below always reads the
            // field of the current dialog.
            mEditText = new EditText(getActivity());
            // A view needs an id for its state to be saved, so this fixed id lets typed text come
            // back when the dialog is recreated.
            mEditText.setId(android.R.id.edit);
            mEditText.setSingleLine(true);
            mEditText.setText(args.getString(KEY_DEFAULT));
            // setSelection throws for an index past the text, so the index is clamped; a default
            // text of 11 characters with selection 20 puts the cursor at 11.
            mEditText.setSelection(Math.min(args.getInt(KEY_SELECTION), mEditText.length()));
            // setView here replaces any layout view that createBuilder set.
            AlertDialog.Builder builder = createBuilder().setView(mEditText);
            if (args.getInt(KEY_DONE) != 0) {
                builder.setPositiveButton(args.getInt(KEY_DONE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mEditTextDoneListener != null) {
                            // The text is read when the button is pressed, so it includes the
                            // user's edits.
                            mEditTextDoneListener.onClick(mEditText.getText().toString());
                        }
                    }
                });
            }
            return builder.create();
        }
    }
}
