/*
 * Wraps one platform Toast behind the IToast interface. The static makeText is the only way to
 * build one. Each setter forwards to the Toast and returns the same wrapper, so calls can be
 * chained before show.
 */
package com.ralsadex.settings.toastcompat;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * IToast over android.widget.Toast.
 */
public class ToastCompat implements IToast {
    private final Toast mToast;

    private ToastCompat(Toast toast) {
        mToast = toast;
    }

    public static IToast makeText(Context context, String text, int duration) {
        return new ToastCompat(Toast.makeText(context, text, duration));
    }

    @Override
    public void show() {
        mToast.show();
    }

    @Override
    public void cancel() {
        mToast.cancel();
    }

    @Override
    public IToast setDuration(long duration) {
        // IToast takes a long but Toast wants an int, such as Toast.LENGTH_SHORT or LENGTH_LONG,
        // so the value is narrowed.
        mToast.setDuration((int) duration);
        return this;
    }

    @Override
    public IToast setMargin(float horizontalMargin, float verticalMargin) {
        mToast.setMargin(horizontalMargin, verticalMargin);
        return this;
    }

    @Override
    public IToast setView(View view) {
        mToast.setView(view);
        return this;
    }

    @Override
    public IToast setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
        return this;
    }

    @Override
    public IToast setText(String s) {
        mToast.setText(s);
        return this;
    }
}
