/*
 * Sets up what a recording test needs: the media provider, one created recorder service that every
 * bindService for its component receives, and a Recording folder on external storage. Tests then
 * create audio files with matching media rows through add, read single columns of those rows
 * through column, and drain the main looper with idle.
 */
package com.ralsalia.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/** Test setup: the media store stand-in, the bound service and recordings in /Recording. */
class Recordings {
    final Application app = RuntimeEnvironment.getApplication();
    final File dir = new File(Environment.getExternalStorageDirectory(), "Recording");
    final SoundRecorderService service;

    Recordings() {
        // Registered first, so content resolver calls on the "media" authority, including those in
        // add and column, reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.buildService(SoundRecorderService.class).create().get();
        // Any bindService for this component then gets this instance's binder, so every screen
        // shares the service the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundRecorderService.class), service.onBind(null));
        dir.mkdirs();
    }

    /** A file of the given size with its media row; returns the row's id. */
    long add(String name, int bytes, int durationMs, long modifiedSec) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[bytes]);
        }
        // A MediaPlayer opened on this path then reports durationMs; the 0 is the shadow's
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ContentValues cv = new ContentValues();
        cv.put("_data", f.getPath());
        cv.put("_display_name", name);
        // The title is the name up to its last dot, so "memo.amr" gives "memo"; a name with no dot
        // makes lastIndexOf return -1, and substring throws.
        cv.put("title", name.substring(0, name.lastIndexOf('.')));
        cv.put("mime_type", "audio/amr");
        cv.put("duration", durationMs);
        cv.put("date_added", modifiedSec);
        cv.put("date_modified", modifiedSec);
        // The returned id is the last path segment of the inserted row's URI.
        return ContentUris.parseId(app.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv));
    }

    /** Column of the row with this id, or null when the row is gone. */
    String column(long id, String column) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        try (Cursor c = app.getContentResolver().query(uri, new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    File file(String name) {
        return new File(dir, name);
    }

    static void idle() {
        // Runs the tasks already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
