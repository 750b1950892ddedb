/*
 * Static helpers for the recorder. They delete and rename audio rows in the MediaStore external
 * audio table, pick a storage volume through reflected StorageManager methods, and format sizes
 * and hh:mm:ss times. They also validate file names, read the call state by reflection, and show
 * toasts and fragment dialogs. The methods share no state except the cached Toast, so a new
 * message replaces the one on screen instead of stacking. Failures in reflection or the content
 * provider are logged and turned into false, null or no-op results rather than thrown.
 */
package com.ralsalia.soundrecorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ralsalia.soundrecorder.model.RecordingFile;
import com.ralsalia.soundrecorder.utils.ReflectUtils;
import com.ralsalia.soundrecorder.utils.TCTLogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class SoundRecorderUtils {
    public static final String SEPARATOR = "/";
    public static final String DOT = ".";
    /**
     * checkFileName compares this limit with the UTF-8 byte count of the name without its
     * extension, not with its character count.
     */
    public static final int FILENAME_MAX_LENGTH = 225;

    /**
     * Zero-pads hours, minutes and seconds to at least two digits each.
     */
    public static final String TIME_FORMAT = "%02d:%02d:%02d";
    /**
     * Cursor.getColumnIndex returns -1 for an absent column, so any index at or above this value
     * means the column exists.
     */
    private static final int FILE_ISPRIVATE_DEFAULT_INDEX = 0;

    /**
     * A single Toast is shared by every caller and created with the application context, so it
     * does not hold on to an activity.
     */
    private static Toast toast;

    /**
     * Returns false for a null context or an empty path. Otherwise it queries first, and deletes
     * with the same selection only when at least one row matches. It returns true only if the
     * delete removed a row.
     */
    public static boolean deleteFileFromMediaDB(Context context, String path) {
        int deletedRows = 0;
        if (context == null || TextUtils.isEmpty(path)) {
            return false;
        }
        boolean isDeleteSuccess = false;
        ContentResolver contentResolver = context.getContentResolver();
        Uri baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] columns = {"_id"};
        // The path is matched literally: its LIKE wildcards and the escape character are escaped.
        String selection = "_data LIKE ? ESCAPE '\\'";
        String[] selectionArgs = {"%" + path.replaceFirst("file:///", "").replace("\\", "\\\\")
                .replace("%", "\\%").replace("_", "\\_")};
        Cursor fileCursor = query(context, baseUri, columns, selection, selectionArgs, null);
        if (fileCursor != null) {
            try {
                // IllegalStateException and SQLiteFullException from the delete are logged, and
                // the method then returns false.
                if (fileCursor.getCount() > 0) {
                    deletedRows = contentResolver.delete(baseUri, selection, selectionArgs);
                    if (deletedRows != 0) {
                        isDeleteSuccess = true;
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (SQLiteFullException e2) {
                e2.printStackTrace();
            } finally {
                if (fileCursor != null) {
                    fileCursor.close();
                }
            }
        }
        return isDeleteSuccess;
    }

    /**
     * The result reflects only the last file: an earlier failure followed by a success still
     * returns true, and an empty list returns false.
     */
    public static boolean batchDeleteFileFromMediaDB(Context context, ArrayList<RecordingFile> files) {
        boolean result = false;
        for (int i = 0; i < files.size(); i++) {
            File fileData = new File(files.get(i).getFileData());
            result = deleteFileFromMediaDB(context, fileData.getAbsolutePath());
        }
        return result;
    }

    /**
     * Single-file form of the batch delete. It converts the stored data path to an absolute path
     * before matching.
     */
    public static boolean batchDeleteFileFromMediaDB(Context context, RecordingFile recordingFile) {
        File fileData = new File(recordingFile.getFileData());
        return deleteFileFromMediaDB(context, fileData.getAbsolutePath());
    }

    /**
     * Returns null instead of throwing when the provider does not support queries. Callers must
     * check for null and close the cursor.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (UnsupportedOperationException ex) {
            ex.printStackTrace();
            cursor = null;
        }
        return cursor;
    }

    /**
     * Walks every volume. Each mounted volume with a path is recorded as extra (removable) or
     * inner, and also as primary if it is primary; later volumes of the same kind overwrite
     * earlier ones. The "storage_path" preference defaults to "phone". With "sdcard" it returns
     * the removable volume if it is still mounted, otherwise it returns inner. An empty result
     * falls back to primary, and any reflection failure returns null.
     */
    public static String getDefaultPath(Context context) {
        String defaultPath = null;
        String inner = null;
        String extra = null;
        String primary = null;
        try {
            SharedPreferences preferences =  context.getSharedPreferences("storage_path_data",
                    Context.MODE_PRIVATE);
            StorageManager manager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            Method getVolumeList = ReflectUtils.getVolumeList();
            final Object[] invokeVolumeList = (Object[]) getVolumeList
                    .invoke(manager);

            Method getPath = ReflectUtils.getPath();
            Method isRemovable = ReflectUtils.isRemovable();
            Method getVolumeState = ReflectUtils.getVolumeState();
            Method isPrimary = ReflectUtils.isPrimary();
            for (int i = 0; i < invokeVolumeList.length; i++) {

                String storagePath = (String) getPath
                        .invoke(invokeVolumeList[i]);
                if (storagePath != null
                        && "mounted".equals(getVolumeState.invoke(manager,
                        new Object[]{storagePath}))) {
                    boolean removable = (boolean) isRemovable
                            .invoke(invokeVolumeList[i]);
                    if (removable) {
                        extra = storagePath;
                    } else {
                        inner = storagePath;
                    }
                    boolean isPrimaryPath =  (boolean) isPrimary.invoke(invokeVolumeList[i]);
                    if (isPrimaryPath) {
                        primary = storagePath;
                    }
                }
            }
            String storage = preferences.getString("storage_path",
                    "phone");
            if (TextUtils.equals(storage, "sdcard")) {
                // Checks the mounted state again because it can change between the loop and this
                // point.
                if (!TextUtils.isEmpty(extra)
                        && "mounted".equals(getVolumeState.invoke(manager,
                        new Object[]{extra}))) {
                    defaultPath = extra;
                } else {
                    defaultPath = inner;
                }
            } else {
                defaultPath = inner;
            }

            // fall back to the primary volume
            if (TextUtils.isEmpty(defaultPath)) {
                defaultPath = primary;
            }

        } catch (Exception e) {
            e.printStackTrace();
            defaultPath = null;
        }
        return defaultPath;
    }

    /**
     * Returns true only when a mounted removable volume exists and the volume list has more than
     * one entry. Any reflection failure returns false.
     */
    public static boolean isMultipleStorage(Context context) {
        boolean hasMultipleSD = false;
        StorageManager manager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            String extra = null;
            Method getVolumeList = ReflectUtils.getVolumeList();
            Method getVolumeState = ReflectUtils.getVolumeState();
            Method getPath = ReflectUtils.getPath();
            Method isRemovable = ReflectUtils.isRemovable();
            final Object[] invokeVolumeList = (Object[]) getVolumeList
                    .invoke(manager);
            for (int i = 0; i < invokeVolumeList.length; i++) {

                String storagePath = (String) getPath
                        .invoke(invokeVolumeList[i]);
                if (storagePath != null
                        && "mounted".equals(getVolumeState.invoke(manager,
                        new Object[]{storagePath}))) {
                    boolean removable = (boolean) isRemovable
                            .invoke(invokeVolumeList[i]);
                    if (removable) {
                        extra = storagePath;
                    }
                }
            }
            if (!TextUtils.isEmpty(extra)
                    && "mounted".equals(getVolumeState.invoke(manager,
                    new Object[]{extra}))) {
                // This length counts every volume, mounted or not.
                if (invokeVolumeList.length > 1) {
                    hasMultipleSD = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasMultipleSD;
    }

    /**
     * Divides by powers of 1024 and always prints two decimals. For example 1536 becomes 1536/1024
     * = 1.5, shown as "1.50" plus the kilobyte unit. Zero returns "0" with the byte unit and no
     * space.
     */
    public static String FormatFileSize(Context context, long fileS) {
        DecimalFormat df = new DecimalFormat("#.00");
        String fileSizeString = "0" + context.getString(R.string.byteShort);
        if (fileS == 0) {
            return fileSizeString;
        }
        if (fileS < 1024) {
            fileSizeString = df.format((double) fileS) + " "
                    + context.getString(R.string.byteShort);
        } else if (fileS < 1048576) {
            fileSizeString = df.format((double) fileS / 1024) + " "
                    + context.getString(R.string.kilobyteShort);
        } else if (fileS < 1073741824) {
            fileSizeString = df.format((double) fileS / 1048576) + " "
                    + context.getString(R.string.megabyteShort);
        } else {
            fileSizeString = df.format((double) fileS / 1073741824) + " "
                    + context.getString(R.string.gigabyteShort);
        }

        return fileSizeString;
    }

    // returns 100 if valid, -2 if empty, -3 if the name is too long
    public static int checkFileName(String name) {
        // The name is cut at its last dot and only the part before it is measured. For example 80
        // three-byte characters give 240 bytes, which is over 225, so the result is -3. ".amr" has
        // an empty body and passes with 100. A name of only spaces gives -2.
        int ret = 100;
        if (TextUtils.isEmpty(name) || name.trim().length() == 0) {
            ret = -2;
        } else {
            int byteLength = 0;
            String body = name;
            if (name.contains(DOT)) {
                int dot = name.lastIndexOf(DOT);
                body = name.substring(0, dot);
            }
            try {
                byteLength = body.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                ret = -2;
            }
            if (byteLength > FILENAME_MAX_LENGTH) {
                ret = -3;
            }
        }

        return ret;
    }

    /**
     * Matches the row whose _data equals oldPath exactly. The title is the new file name without
     * its extension and the display name keeps it, so "/x/rec.amr" gives "rec" and "rec.amr". The
     * method does nothing if either path is empty, and provider or full-database errors are only
     * logged.
     */
    public static void updateNameToMediaDB(Context context, String newPath, String oldPath) {
        try {
            if (!TextUtils.isEmpty(newPath)
                    && !TextUtils.isEmpty(oldPath)) {
                String title = getFileNameFromPath(newPath);
                String displayName = newPath.substring(newPath.lastIndexOf(SEPARATOR) + 1,
                        newPath.length());
                Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                String where = MediaStore.MediaColumns.DATA + "=?";
                String[] selectionArgs = new String[] {
                        oldPath
                };
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, newPath);
                values.put(MediaStore.MediaColumns.TITLE, title);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                context.getContentResolver().update(uri, values, where, selectionArgs);
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        } catch (SQLiteFullException e2) {
            e2.printStackTrace();
        }
    }

    /**
     * "/a/b.amr" gives "b" and "/a/b" gives "b". "rec" has no separator, so start is -1 and the
     * whole string is returned. When the last dot comes before the last separator, as in "/a.b/c",
     * neither branch applies and the path comes back unchanged.
     */
    public static String getFileNameFromPath(String path) {
        int start = path.lastIndexOf(SEPARATOR);
        int end = path.lastIndexOf(DOT);
        if (start >= 0 && end > 0 && start < end
                && start < path.length() && end <= path.length()) {
            path = path.substring(start + 1, end);
        } else if (end <= 0) {
            path = path.substring(start + 1, path.length());
        }
        return path;
    }

    /**
     * Reusing the existing toast updates the text on screen instead of queueing another toast.
     */
    public static void showTextToast(final Context context, final String msg) {
        if(toast == null){
            toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }else{
            toast.setText(msg);
        }
        toast.show();
    }

    /**
     * Takes seconds, not milliseconds. For example 3725 gives sec 5, min 62, hour 1 and min1 2,
     * which prints "01:02:05". Hours are not capped, so 360000 prints "100:00:00".
     */
    public static String getRecordingTime(long time) {
        long sec = time % 60;
        long min = time / 60;
        long hour = min / 60;
        long min1 = min % 60;
        return String.format(Locale.ENGLISH, TIME_FORMAT, hour, min1, sec);
    }

    /**
     * Expects at least three colon-separated numbers. Fewer parts throw
     * ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException. For
     * example "01:02:05" gives 3,725,000. The arithmetic is done in int before widening to long,
     * so an hour value above 596 wraps.
     */
    public static long timeToMillSecond(String time) {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]);
        int min = Integer.parseInt(parts[1]);
        int sec = Integer.parseInt(parts[2]);
        return hour * 3600 * 1000 + min * 60 * 1000 + sec * 1000;
    }

    /**
     * Inverse of getRecordingTime: "01:02:05" gives 1*3600 + 2*60 + 5 = 3725.
     */
    public static long timeToSecond(String time) {
        String[] parts = time.split(":");
        int hour = Integer.parseInt(parts[0]);
        int min = Integer.parseInt(parts[1]);
        int sec = Integer.parseInt(parts[2]);
        return hour * 3600 + min * 60 + sec;
    }

    /**
     * Returns left, top, right and bottom in screen coordinates. Right and bottom use the measured
     * size, which is 0 before the view has been measured.
     */
    public static int[] getLocation(View v) {
        int[] loc = new int[4];
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        // get x and y
        loc[0] = location[0];
        loc[1] = location[1];

        loc[2] = location[0] + v.getMeasuredWidth();
        loc[3] = location[1] + v.getMeasuredHeight();

        return loc;
    }

    /**
     * Rounds up to the next whole second only when the millisecond remainder is over 900. For
     * example 2950 becomes 3000, while 2900 stays 2900. For negative input the remainder is not
     * positive, so the value is returned unchanged.
     */
    public static long suitableTime(long tmpTime) {
        long time =  tmpTime % 1000;
        return (time > 900) ? ((tmpTime / 1000 + 1) * 1000) : tmpTime;
    }

    /**
     * Any call state other than the reflected idle value counts as in use. If any reflection step
     * fails, the method returns false.
     */
    public static boolean phoneIsInUse() {
        boolean phoneInUse = false;
        try {
            Object telecomService = ReflectUtils.getITelecomService();
            Class telecomServiceClass = telecomService.getClass();
            Method getCallState = ReflectUtils.getCallStateMethod(telecomServiceClass);
            int callState = (int)getCallState.invoke(telecomService);
            if (callState != ReflectUtils.getCallStateIdleValue()) {
                phoneInUse = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneInUse;
    }

    /**
     * commitAllowingStateLoss lets this run after the activity state is saved without throwing,
     * but the added dialog may be lost when the state is restored.
     */
    public static void showFragmentDialog(AppCompatActivity activity, Fragment dialog, String tag){
        activity.getSupportFragmentManager().beginTransaction()
                .add(dialog, tag).commitAllowingStateLoss();
    }

    /**
     * Dismisses only when the fragment found under the tag is a DialogFragment. Any other
     * fragment, or none, is left alone.
     */
    public static void hideFragmentDialog(AppCompatActivity activity, String tag){
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment prev = fm.findFragmentByTag(tag);
        if(prev != null && prev instanceof DialogFragment){
            DialogFragment d = (DialogFragment) prev;
            d.dismissAllowingStateLoss();
        }
    }

    /**
     * Queries every column of the external audio table with no selection just to read the column
     * names. A SQLException or SecurityException leaves the result false, and the cursor is closed
     * in every case.
     */
    public static boolean checkColumExist(Context context, String colum) {
        boolean isExist = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,null,null,null);
            if(cursor != null){
                int columnIndex = cursor.getColumnIndex(colum);
                TCTLogUtils.d("SoundRecorderUtils", "isPrivateIndex ====> " + columnIndex);
                if(columnIndex < FILE_ISPRIVATE_DEFAULT_INDEX){
                    isExist = false;
                }else {
                    isExist = true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }catch (SecurityException e){
            e.printStackTrace();
        }finally {
            if(cursor != null){
                cursor.close();
            }
        }
        return isExist;
    }
}
