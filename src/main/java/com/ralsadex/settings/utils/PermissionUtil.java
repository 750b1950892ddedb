/*
 * Runtime permission checks that query the system only from API 23 on. On older releases
 * permissions are granted at install, so the has* methods return true there and
 * requestPhonePermission returns false.
 */
package com.ralsadex.settings.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionUtil {

    /**
     * Returns true while the phone-state permission is missing, the inverse of
     * hasReadPhonePermission; it only checks and requests nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestPhonePermission(Context context) {
        boolean need = false;
        // checkSelfPermission exists only from API 23, and this guard is what the @TargetApi
        // annotation relies on.
        if (needCheckPermission()) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
                need = true;
            }
        }
        return need;
    }

    public static boolean needCheckPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasReadPhonePermission(Context context) {
        boolean have = true;
        if (needCheckPermission()) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
                have = false;
            }
        }
        return have;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasReadExternalStoragePermission(Context context) {
        boolean have = true;
        if (needCheckPermission()) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
                have = false;
            }
        }
        return have;
    }

    /**
     * getEmail in SettingUtil reads accounts only when this returns true.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean hasGetAccountPermission(Context context) {
        boolean have = true;
        if (needCheckPermission()) {
            int permissionCheck = context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
            if (PackageManager.PERMISSION_GRANTED != permissionCheck) {
                have = false;
            }
        }
        return have;
    }
}
