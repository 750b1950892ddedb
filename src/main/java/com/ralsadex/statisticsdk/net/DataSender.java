/*
 * Posts one JSON report to the server address read from the app's metadata and reports the outcome
 * as a boolean. A missing address, any exception and any status other than 200 are each logged or
 * turned into false rather than thrown.
 */
package com.ralsadex.statisticsdk.net;

import android.content.Context;
import android.text.TextUtils;

import com.ralsadex.statisticsdk.util.LogUtil;
import com.ralsadex.statisticsdk.util.MetaUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a report to the statistics server.
 */
public class DataSender {

    /** True only when the server answered 200. */
    public static boolean send(Context context, String json, int connectTimeout, int readTimeout) {
        String server = MetaUtils.getServerDomain(context);
        if (TextUtils.isEmpty(server)) {
            LogUtil.error("no server domain");
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(server).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // try-with-resources closes the body stream before the response code is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            LogUtil.info("report response:" + code);
            // Other success codes such as 201 or 204 still count as failure.
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LogUtil.error("report failed:" + e);
            return false;
        } finally {
            // Runs on every path once a connection object exists, including after an exception.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
