/*
 * Saves update, download and feedback values through SPUtils under fixed keys, one typed getter
 * and setter per value. The shared application context is set by init, which LauncherSetting.init
 * calls, and it must be set before any accessor runs. Each getter passes a zero or empty default
 * for a missing key and casts the returned object to its expected type.
 */
package com.ralsadex.settings;

import android.content.Context;

public class SettingInfoProvider {

    /**
     * Prefix for every key below, so that NEW_VERSION becomes "setting_info_new_version".
     */
    private static final String SETTING_INFO = "setting_info_";

    private static final Integer DEFAULT_INT = 0;

    private static final String DEFAULT_STRING = "";

    private static final Long DEFAULT_LONG = 0L;

    private static final String NEW_VERSION = SETTING_INFO + "new_version";
    private static final String DOWNLOAD_ID = SETTING_INFO + "download_id";
    private static final String DOWNLOAD_KEY = SETTING_INFO + "download_key";
    /**
     * The stored key text is "setting_info_file_path", without the word download.
     */
    private static final String DOWNLOAD_FILE_PATH = SETTING_INFO + "file_path";
    private static final String MD5 = SETTING_INFO + "md5";
    private static final String UPDATE_INFO = SETTING_INFO + "update_info";
    private static final String FEEDBACK_CONTACT = SETTING_INFO + "feedback_contact";

    private static Context mContext;

    /**
     * Package-private, so only code in this package, such as LauncherSetting.init, can set the
     * context.
     */
    static void init(Context context) {
        mContext = context.getApplicationContext();
    }

    public static void setNewVersion(int version){
        SPUtils.put(mContext, NEW_VERSION, version);
    }

    public static Integer getNewVersion(){
        // A missing key yields the default 0; a value of another type stored under this key makes
        // the cast throw ClassCastException.
        return (Integer) SPUtils.get(mContext, NEW_VERSION, DEFAULT_INT);
    }

    public static void setDownloadId(Long downloadId){
        SPUtils.put(mContext, DOWNLOAD_ID, downloadId);
    }

    public static Long getDownloadId(){
        // An id that was never saved reads as 0L.
        return (Long) SPUtils.get(mContext, DOWNLOAD_ID, DEFAULT_LONG);
    }

    public static String getDownloadKey(){
        return (String) SPUtils.get(mContext, DOWNLOAD_KEY, "");
    }

    public static void setDownloadKey(String downloadKey){
        SPUtils.put(mContext, DOWNLOAD_KEY, downloadKey);
    }

    public static void setDownloadFilePath(String filePath){
        SPUtils.put(mContext, DOWNLOAD_FILE_PATH, filePath);
    }

    public static String getDownloadFilePath(){
        return (String) SPUtils.get(mContext, DOWNLOAD_FILE_PATH, "");
    }

    public static void setDownloadFileMd5(String md5){
        SPUtils.put(mContext, MD5, md5);
    }

    public static String getDownloadFileMd5(){
        return (String) SPUtils.get(mContext, MD5, DEFAULT_STRING);
    }

    public static void setUpdateInfo(String updateInfo){
        // Null is turned into an empty string here, while the other setters pass null on
        // unchanged.
        SPUtils.put(mContext, UPDATE_INFO, updateInfo == null ? "" : updateInfo);
    }

    public static String getUpdateInfo(){
        return (String) SPUtils.get(mContext, UPDATE_INFO, "");
    }

    public static void setFeedbackContact(String feedbackContact){
        SPUtils.put(mContext, FEEDBACK_CONTACT, feedbackContact);
    }

    public static String getFeedbackContact(){
        return (String) SPUtils.get(mContext, FEEDBACK_CONTACT, "");
    }
}
