/*
 * Sends requests to the settings server through one OkHttpClient shared by a process-wide
 * instance, always asynchronously. Non-null params make the request a form POST, and null params
 * leave it a GET. The wrapping callback turns non-2xx statuses into onFailure and closes each
 * response once its body is read.
 */
package com.net.core.service.connect;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the settings server: a GET without params, else a form POST. The answer comes on OkHttp's
 * thread through the Callback: the body text, or onFailure for an I/O error or a non-2xx reply.
 */
public class ServiceConnectInstance {
    private static ServiceConnectInstance sInstance;
    /**
     * A single client lets every request share one connection pool and dispatcher.
     */
    private final OkHttpClient mClient = new OkHttpClient();

    private ServiceConnectInstance() {
    }

    public static synchronized ServiceConnectInstance getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServiceConnectInstance();
        }
        return sInstance;
    }

    public void fetchValueWithURL(final Callback callback, String url, Map<String, String> params) {
        Request.Builder request = new Request.Builder().url(url);
        if (params != null) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null key or value are dropped, because FormBody does not accept
                // nulls.
                if (e.getKey() != null && e.getValue() != null) {
                    form.add(e.getKey(), e.getValue());
                }
            }
            // Even an empty params map makes a POST, with an empty form body.
            request.post(form.build());
        }
        mClient.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // A 404 reply, for example, arrives as onFailure with the message "HTTP
                        // 404".
                        callback.onFailure(call, new IOException("HTTP " + response.code()));
                        return;
                    }
                    callback.onResponse(call, response.body().string());
                } finally {
                    // The response is closed even if the body read or the caller's callback
                    // throws, which releases the connection back to the pool.
                    response.close();
                }
            }
        });
    }
}
