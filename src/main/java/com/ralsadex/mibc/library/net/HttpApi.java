/*
 * Holds the server base address, picked once when the class loads from TclPusher.DEBUG, and the
 * relative request paths that NetworkManager appends to it.
 */
package com.ralsadex.mibc.library.net;

import com.ralsadex.mibc.library.TclPusher;

/**
 * https push平台 http请求接口
 */
class HttpApi {

    /*服务器域名*/
    static String DOMAIN_APP_SERVER;
    static {
        // The choice runs only in this static block, so changing DEBUG afterwards does not switch
        // servers.
        if (TclPusher.DEBUG) {
            DOMAIN_APP_SERVER = "https://staging.backend.example";
        } else {
            DOMAIN_APP_SERVER = "https://api.backend.example";
        }
    }

    /*注册token的请求路径*/
    static final String PATH_FCM_TOKEN_REGISTER_V1 = "/api/v1/push/registration/save";
    /*获取FCM配置文件的路径*/
    static final String PATH_FIREBASE_CONFIG_V1 = "/api/v1/app/config";
    /*推送配置*/
    static final String PATH_PUSH_CONFIG_V1 = "/api/v1/push/setting/save";

    /*推送的报告信息*/
    static final String PATH_PUSH_LOG_REPORT_V1 = "/api/v1/log/save";

    /*推送sdk的报告信息*/
    static final String PATH_PUSH_SDK_LOG_REPORT_V1 = "/api/v1/log/sdk/save";

}
