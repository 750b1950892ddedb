/*
 * Lets the user pick an image through a system chooser, then maps the returned uri to a file path.
 * File uris give their path, and content uris are looked up in the MediaStore data column. Any
 * other scheme, or a lookup that finds nothing, gives null.
 */
package com.ralsadex.settings.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class MIMEChooser {
    /**
     * The result comes to the caller's onActivityResult with request code 0.
     */
    public static void chooseImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 0);
    }

    /**
     * The file path of a file:// or MediaStore content:// uri, else null.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Returning inside try still runs the finally block, so the cursor is
                        // closed on every path. getColumnIndexOrThrow throws if the provider has
                        // no data column.
                        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }
}
