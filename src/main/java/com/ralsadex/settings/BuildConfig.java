package com.ralsadex.settings;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralsadex.settings";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String UPDATEURL = "https://api.settings-service.example/service-api/api/upgrade";
    public static final String TIMESTAMPURL = "http://api.settings-service.example/service-api/api/timestamp";
    public static final String SERVICECONFIGURATIONURL = "https://api.settings-service.example/service-api/api/kvp";
    public static final String FEEDBACKURL = "http://api.settings-service.example/service-api/api/feedback";
}
