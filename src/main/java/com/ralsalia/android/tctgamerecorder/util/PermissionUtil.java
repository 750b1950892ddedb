package com.ralsalia.android.tctgamerecorder.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permissions the screen recorder cannot work without.
 */
public class PermissionUtil {

    /**
     * These four are the set the recorder asks for. A caller can pass the whole array to
     * checkAndRequestPermissionsIsDone.
     */
    public static String[] IntegrantPermissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * Returns true when every permission is granted; otherwise asks for the missing ones with
     * requestCode (the answer comes to the activity's onRequestPermissionsResult) and returns false.
     */
    public static boolean checkAndRequestPermissionsIsDone(Activity activity, String[] permissions,
                                                           int requestCode) {
        // Only the missing permissions are requested, so a partly granted set asks for the rest
        // alone. checkSelfPermission and requestPermissions need API 23.
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // The answer arrives later and asynchronously. A false return means the caller must wait
        // for it, not that a permission was refused.
        activity.requestPermissions(missing.toArray(new String[missing.size()]), requestCode);
        return false;
    }
}
