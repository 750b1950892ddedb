package com.ralsadex.settings.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.ralsadex.settings.R;

/**
 * Dialog laid out by its subclass: getResId() is the layout, setupView() binds its views.
 */
public abstract class FreeStyleDialog extends Dialog {
    public FreeStyleDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
    }

    /**
     * Content must be set before setupView(), which looks up views in it; swapping the two leaves
     * it nothing to find.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResId());
        setupView();
    }

    protected abstract int getResId();

    protected abstract void setupView();
}
