/*
 * Reports an OkHttp call failing with an IOException or yielding a string-keyed result map.
 */
package com.net.core.service.config;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Map<String, String> result) throws IOException;
}
