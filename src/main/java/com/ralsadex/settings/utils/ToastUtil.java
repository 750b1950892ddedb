/*
 * Shows a one-off platform toast; no handle is kept, so it can't be cancelled.
 */
package com.ralsadex.settings.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void show(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
