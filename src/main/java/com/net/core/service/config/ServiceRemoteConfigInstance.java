/*
 * Fetches a key/value map from the configured service URL and keeps it in a private preferences
 * file, so later reads are local and need no network. refresh hands fetch a callback; fetch sends
 * the request params through ServiceConnectInstance, parses the JSON reply, checks its status and
 * data, flattens data to strings and passes the map back. The callback then writes every entry
 * into mPrefs in one batch, which getString reads. There is one instance per process, holding the
 * application context's preferences.
 */
package com.net.core.service.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.net.core.service.connect.ServiceConnectInstance;
import com.ralsadex.settings.BuildConfig;
import com.ralsadex.settings.network.ParamsAssist;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Remote configuration values. refresh, which the application runs at each start of the app,
 * fetches every value from the settings service's configuration endpoint; the values are kept on
 * the device and read from there.
 * Reply: {"status":"0","msg":"","data":{"key":"value",...}}.
 */
public class ServiceRemoteConfigInstance {
    private static final String PREFS = "service_remote_config";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ServiceRemoteConfigInstance sInstance;
    private final SharedPreferences mPrefs;

    private ServiceRemoteConfigInstance(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ServiceRemoteConfigInstance getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used so the process-wide instance never holds on to an
            // Activity.
            sInstance = new ServiceRemoteConfigInstance(context.getApplicationContext());
        }
        return sInstance;
    }

    public void refresh(Context context) {
        fetch(context.getApplicationContext(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On failure nothing is written, so the values kept from earlier runs stay
                // readable.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Map<String, String> result) {
                // The preferences are not cleared first, so a key missing from a new reply keeps
                // its old value; a null value removes its key, since putString with null acts as
                // remove.
                SharedPreferences.Editor editor = mPrefs.edit();
                for (Map.Entry<String, String> e : result.entrySet()) {
                    editor.putString(e.getKey(), e.getValue());
                }
                // apply writes asynchronously; this callback runs on OkHttp's thread, not the main
                // thread.
                editor.apply();
            }
        });
    }

    private void fetch(Context context, final Callback callback) {
        HashMap<String, String> params = ParamsAssist.getServiceConfigurationParams(context, true, false, null);
        ServiceConnectInstance.getInstance(context).fetchValueWithURL(new com.net.core.service.connect.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, String response) throws IOException {
                JSONObject reply;
                // Malformed text makes fastjson throw a RuntimeException, which is turned into an
                // IOException so callers see a single failure path.
                try {
                    reply = JSON.parseObject(response);
                } catch (RuntimeException e) {
                    callback.onFailure(call, new IOException(e));
                    return;
                }
                // The reply is accepted only with the success status and a data object; anything
                // else, including a JSON null, goes to onFailure with the raw text.
                if (reply == null || !NetworkConstant.SUCCESS_STATUS.equals(reply.getString("status"))
                        || reply.getJSONObject("data") == null) {
                    callback.onFailure(call, new IOException(new ServiceRemoteConfigException("bad reply: " + response)));
                    return;
                }
                Map<String, String> result = new HashMap<>();
                for (Map.Entry<String, Object> e : reply.getJSONObject("data").entrySet()) {
                    // Values become their text, so 5 becomes "5" and a nested object becomes its
                    // JSON text.
                    result.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
                }
                callback.onResponse(call, result);
            }
        }, BuildConfig.SERVICECONFIGURATIONURL, params);
    }

    /**
     * The kept value, "[]" for a key the server never gave.
     */
    public String getString(String key) {
        return mPrefs.getString(key, "[]");
    }
}
