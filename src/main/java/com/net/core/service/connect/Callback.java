/*
 * Reports an OkHttp call failing with an IOException or returning its response as a string.
 */
package com.net.core.service.connect;

import java.io.IOException;

import okhttp3.Call;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, String response) throws IOException;
}
