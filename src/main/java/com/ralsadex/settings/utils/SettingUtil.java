/*
 * Helpers for the app's identity and store presence. Channel, channel key and project name come
 * from manifest meta-data, read through the context that LauncherSetting.getContext() returns.
 * gotoAppDetail opens the app's Play Store page and uses queryGooglePlayActivity to choose between
 * the store app and a web page. getEmail reads the first Google account when permitted, and the
 * toast helpers show short messages through ToastCompat.
 */
package com.ralsadex.settings.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.ralsadex.settings.LauncherSetting;
import com.ralsadex.settings.R;
import com.ralsadex.settings.toastcompat.IToast;
import com.ralsadex.settings.toastcompat.ToastCompat;

import java.util.List;

/**
 * Key utils class, obtain the channelinformation and the user information,
 */
public class SettingUtil {
    /**
     * Returned by getChannel and getChannelKey only when this package's info cannot be found.
     */
    private static final String DEFAULT_CHANNEL = "google";
    private static final String META_CHANNEL_STR = "CHANNEL";
    private static final String META_PROJECTNAME_STR="PROJECT";
    private static final String META_CHANNEL_KEY_STR = "CHANNELKEY";
    public static final String GOOGLE_CHANNEL = "google";
    public static final String APPCENT_CHANNEL = "appcenter";
    private static final String GOOGLE_PLAY_PACKAGENAME = "com.android.vending";
    private static final String APPCENT_PACKAGENAME = "com.ralsadex.live";


    /**
     * A manifest without a CHANNEL entry yields null, not the default.
     */
    public static String getChannel() {
        String channel;
        try {
            ApplicationInfo info = LauncherSetting.getContext().getPackageManager()
                    .getApplicationInfo(LauncherSetting.getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            channel = info.metaData.getString(META_CHANNEL_STR);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            channel = DEFAULT_CHANNEL;
        }

        return channel;
    }

    public static String getProjectName(){
        String projectName;
        try {
            ApplicationInfo info = LauncherSetting.getContext().getPackageManager()
                    .getApplicationInfo(LauncherSetting.getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            projectName = info.metaData.getString( META_PROJECTNAME_STR);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The placeholder "error" marks a failed package lookup.
            projectName = "error";
        }


        return projectName;
    }

    /**
     * judge this channel is google or appcenter
     *
     * @return
     */
    public static boolean isAppCenterChannel() {
        String channel = getChannel();
        // A null channel gives false, because equals is called on the constants.
        return APPCENT_CHANNEL.equals(channel) || "appcenter_setdef".equals(channel) || "sdkupgrade".equals(channel);
    }

    private static String getPackageNameByChannel(String channel) {
        return channel.equals(GOOGLE_CHANNEL) ? GOOGLE_PLAY_PACKAGENAME : (channel.equals(APPCENT_CHANNEL) ? APPCENT_PACKAGENAME : APPCENT_PACKAGENAME);
    }

    public static void gotoAppDetail(Context context) {
        try {
            String marketUrl = "market://details?id=" + context.getPackageName();
            Uri uri = Uri.parse(marketUrl);
            Intent localIntent = new Intent("android.intent.action.VIEW", uri);
            // Limiting the intent to the Play Store package keeps other market handlers from
            // taking it.
            localIntent.setPackage(GOOGLE_PLAY_PACKAGENAME);
            // queryIntentActivities honors the package set above, so this is true only when the
            // store app is installed and can take market links.
            boolean playResolves = queryGooglePlayActivity(localIntent, context);
            if (!playResolves) {
                // The fallback opens the store's web page in whatever app handles the link.
                String webUrl = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
                localIntent = new Intent("android.intent.action.VIEW", Uri.parse(
                        webUrl));
            }

            // Required when context is not an Activity, because starting an activity from another
            // kind of context needs a new task.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup as getChannel but for the CHANNELKEY entry, with the same fallback and the same
     * null result for a missing entry.
     */
    public static String getChannelKey() {
        String channelKey;
        try {
            ApplicationInfo info = LauncherSetting.getContext().getPackageManager()
                    .getApplicationInfo(LauncherSetting.getContext().getPackageName(), PackageManager.GET_META_DATA);
            channelKey = info.metaData.getString(META_CHANNEL_KEY_STR);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            channelKey = DEFAULT_CHANNEL;
        }
        return channelKey;
    }

    /**
     * @param context
     * @return The user's Gmail address
     */
    public static String getEmail(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Returns null without GET_ACCOUNTS. With it, returns the name of the first account of
        // type com.google, or null when there is none.
        if (PermissionUtil.hasGetAccountPermission(context)) {
            Account account = null;
            Account[] accounts = accountManager.getAccountsByType("com.google");
            if (accounts.length > 0) {
                account = accounts[0];
            }
            return account == null ? null : account.name;
        } else
            return null;
    }

    /**
     * @param localIntent
     * @param context
     * @return Whether Google Play can handle this intent.
     */
    public static boolean queryGooglePlayActivity(Intent localIntent, Context context) {
        return queryPackageName(localIntent, context, GOOGLE_PLAY_PACKAGENAME);
    }


    /**
     * @param localIntent
     * @param context
     * @return Whether an activity of this package can handle the intent.
     */
    public static boolean queryPackageName(Intent localIntent, Context context, String packageName) {
        boolean found = false;
        PackageManager pm = context.getPackageManager();
        // Flags 0 returns all matching activities, and the scan stops at the first one that
        // belongs to packageName.
        List<ResolveInfo> list = pm.queryIntentActivities(localIntent, 0);
        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.equals(packageName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * @description More specific display location for the current toast
     */
    public static void toastSpecialShow(Context context, String text) {
        IToast toast = ToastCompat.makeText(context, text, Toast.LENGTH_SHORT);
        // Anchored to the bottom and lifted by the toast_height integer resource; setGravity
        // offsets are in pixels.
        toast.setGravity(Gravity.BOTTOM, 0, context.getResources().getInteger(R.integer.toast_height));
        toast.show();
    }

    public static void toastShow(Context context, int toastId) {
        // An unknown resource id throws Resources.NotFoundException here.
        String toastMsg = context.getResources().getString(toastId);
        ToastCompat.makeText(context, toastMsg, Toast.LENGTH_SHORT).show();
    }

    public static String getVersionName(Context context){
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // Stays empty when the package lookup fails; versionName can still be null if the
            // manifest sets none.
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
