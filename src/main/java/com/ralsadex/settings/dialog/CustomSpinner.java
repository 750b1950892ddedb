/*
 * A TextView that acts as a spinner. A tap opens a dialog that lists R.array.feedback_types, and
 * choosing a row writes that entry into the text and closes the dialog. The chosen value lives
 * only in the text, with no separate index.
 */
package com.ralsadex.settings.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsadex.settings.R;

/**
 * Issue type chooser: shows the chosen entry of R.array.feedback_types (the first at start); a
 * tap opens the list, a row sets the text.
 */
public class CustomSpinner extends TextView {
    private final String[] mItems;
    private Dialog mDialog;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItems = context.getResources().getStringArray(R.array.feedback_types);
        // The array must have at least one entry, or this index fails.
        setText(mItems[0]);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * A new dialog is built on each tap, and mDialog keeps only the latest one.
     */
    private void showDialog() {
        mDialog = new Dialog(getContext(), R.style.CustomDialogTheme);
        mDialog.setContentView(R.layout.dialog_select_issue);
        ListView listView = (ListView) mDialog.findViewById(R.id.listView);
        // The adapter uses mItems in its own order, so a row's position indexes mItems directly.
        listView.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.item_select_issue, R.id.title, mItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setText(mItems[position]);
                dismissDialog();
            }
        });
        mDialog.show();
    }

    /**
     * This does nothing when no dialog has been shown or the last one is already closed.
     */
    public void dismissDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
