/*
 * Carries the push SDK's HTTP traffic: it fetches Firebase options, registers the FCM token, saves
 * push settings, uploads push logs and event reports, and downloads notification images.
 * App-server calls use HttpURLConnection objects from generateConnection, which prefixes relative
 * paths with HttpApi.DOMAIN_APP_SERVER and adds a TLS socket factory and host check for https.
 * Each of those methods closes its streams and disconnects in finally. Event reports go to a
 * collector through the OkHttpClient from SINGLE_CLIENT, with bodies gzip-compressed by gzip().
 * Every call blocks the calling thread except pushAction(String, Context), which starts its own
 * thread.
 */
package com.ralsadex.mibc.library.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseOptions;
import com.ralsadex.mibc.library.log.LogService;
import com.ralsadex.mibc.library.net.entity.FcmRegisterEntity;
import com.ralsadex.mibc.library.net.entity.PushActionEntity;
import com.ralsadex.mibc.library.net.entity.PushLogEntity;
import com.ralsadex.mibc.library.net.entity.PushMsgEntity;
import com.ralsadex.mibc.library.net.entity.PushSettingsEntity;
import com.ralsadex.mibc.library.utils.PLog;
import com.ralsadex.mibc.library.utils.Streams;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求操作类
 */
public class NetworkManager {

    private static final String TAG = NetworkManager.class.getSimpleName();
    /**
     * Created eagerly and handed out by getInstance.
     */
    private static final NetworkManager INSTANCE = new NetworkManager();

    /**
     * Only labels the collector bodies as gzip; the compression itself happens in gzip().
     */
    private static final MediaType GZIP = MediaType.parse("application/gzip");

    // 连接超时
    private static final int CONN_TIMEOUT = 30 * 1000;
    // 读取数据超时
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * Client for the collector requests in post and pushAction(String, Context), with 30 s connect
     * and read timeouts, unlike the 5 s timeouts that generateConnection sets for
     * HttpURLConnection calls.
     */
    private static Singleton<OkHttpClient> SINGLE_CLIENT = new Singleton<OkHttpClient>() {
        @Override
        protected OkHttpClient create() {
            final OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(CONN_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);
            // supportHttps catches its own exceptions, so if it fails the client is still built,
            // with OkHttp's default TLS setup.
            supportHttps(builder);
            return builder.build();
        }
    };

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Package-private so tests can create separate instances; other code uses getInstance.
     */
    @VisibleForTesting
    NetworkManager() {
    }

    /**
     * 将返回请求数据转成JSONObject
     *
     * @param is
     * @return
     * @throws IOException
     * @throws JSONException
     */
    private JSONObject convert(InputStream is) throws IOException, JSONException {
        // Reads the whole body into memory in 1024-byte chunks until read returns -1.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }

        String response = baos.toString();

        baos.close();

        // Throws JSONException when the body is empty or is not a single JSON object. The input
        // stream stays open; each caller closes it in its finally block.
        return new JSONObject(response);
    }

    /**
     * 关闭流
     *
     * @param streams
     */
    private void closeStream(Closeable... streams) {
        // Null entries are skipped, so callers can pass a stream that was never opened, such as
        // the input stream after a non-200 status. Close errors are ignored.
        try {
            for (Closeable s : streams) {
                if (s != null) {
                    s.close();
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * 产生http连接
     *
     * @param path
     * @return
     * @throws IOException
     */
    private HttpURLConnection generateConnection(String path) throws IOException {

        // A path that does not start with http is taken as relative to the app server, so
        // PATH_PUSH_CONFIG_V1 becomes the domain followed by /api/v1/push/setting/save. The full
        // image URLs passed by loadPicture skip this step.
        if (!path.startsWith("http")) {
            path = HttpApi.DOMAIN_APP_SERVER + path;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(path)
                .openConnection();

        // Any failure while setting up TLS is swallowed. The connection then keeps the platform's
        // default socket factory and hostname verifier.
        try {
            if (path.startsWith("https")) {
                SSLSocketFactory tlsOnlySocketFactory = getTlsOnlySocketFactory(true);

                ((HttpsURLConnection) connection).setSSLSocketFactory(tlsOnlySocketFactory);
                HostnameVerifier hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        // A host is accepted only if its name contains the backend domain text and
                        // the platform default verifier also accepts it. An https host outside
                        // that domain is rejected even when its certificate is valid.
                        return (hostname != null) && hostname.contains("backend.example")
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                };
                ((HttpsURLConnection) connection).setHostnameVerifier(hv);
            }
        } catch (Exception ignore) {
        }
        connection.setRequestProperty("Cache-Control", "no-cache");
        // 5 s connect and read timeouts; loadPicture later raises the read timeout to 10 s.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // Every request reads a response; the POST methods also set doOutput themselves.
        connection.setDoInput(true);
        return connection;
    }

    /**
     * init(null, null, null) uses the default key managers, trust managers and random source.
     * Failures become IllegalArgumentException, which the catch in generateConnection absorbs.
     */
    private TlsOnlySocketFactory getTlsOnlySocketFactory(boolean compatible) {
        SSLContext sslcontext;
        try {
            sslcontext = SSLContext.getInstance("TLS");
            sslcontext.init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        } catch (KeyManagementException e) {
            throw new IllegalArgumentException(e);
        }
        return new TlsOnlySocketFactory(sslcontext.getSocketFactory(), compatible);
    }

    /**
     * 获取fcm配置
     *
     * @return
     */
    public FirebaseOptions fetchOptions(String packageName) {
        PLog.i(TAG, "fetch appId: %s", packageName);

        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = generateConnection(HttpApi.PATH_FIREBASE_CONFIG_V1 + "?packageName=" + packageName);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // Only status 200 is parsed; any other status is logged and the method falls through
            // to return null.
            int status = connection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    is = connection.getInputStream();
                    JSONObject result = convert(is);
                    PLog.i(TAG, "fetch firebase config result: %s ", result);
                    JSONObject obj;
                    // The server may send data either as a nested object or as a string holding
                    // JSON. getJSONObject throws for a string, so the fallback parses the string
                    // instead.
                    try {
                        obj = result.getJSONObject("data");
                    } catch (Exception e) {
                        obj = new JSONObject(result.getString("data"));
                    }
                    FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
                    // project_number is required: getString throws if it is missing, and the outer
                    // catch then turns that into a null result. The database URL and storage
                    // bucket are optional, and optString yields an empty string when they are
                    // absent.
                    JSONObject project_info = obj.getJSONObject("project_info");
                    builder.setGcmSenderId(project_info.getString("project_number")).
                            setDatabaseUrl(project_info.optString("firebase_url")).
                            setStorageBucket(project_info.optString("storage_bucket"));

                    JSONArray array = obj.getJSONArray("client");
                    // Picks the first client entry whose package_name matches packageName,
                    // ignoring case.
                    for (int i = 0, length = array.length(); i < length; i++) {
                        JSONObject client = array.getJSONObject(i);
                        JSONObject client_info = client.getJSONObject("client_info");

                        String app_client_package = client_info.getJSONObject("android_client_info").getString("package_name");
                        if (packageName.equalsIgnoreCase(app_client_package)) {
                            builder.setApplicationId(client_info.getString("mobilesdk_app_id"));
                            JSONArray api_key = client.optJSONArray("api_key");
                            // Only the first api_key entry's current_key is used; without one, no
                            // API key is set on the builder.
                            if (api_key != null && api_key.optJSONObject(0) != null) {
                                builder.setApiKey(api_key.optJSONObject(0).optString("current_key"));
                            }
                            // Returning from inside try still runs the finally block, which closes
                            // the stream and disconnects.
                            return builder.build();
                        }
                    }
                    // Reached when no client entry matches; the method then returns null.
                    break;
                default:
                    PLog.e(TAG, "FETCH FIREBASE CONFIG FAILED: status code is %d", status);
            }
        } catch (Exception e) {
            PLog.printStackTrace(e);
        } finally {
            closeStream(is);
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Null covers every failure: a non-200 status, a parse error, a missing field or no
        // matching client.
        return null;
    }

    /**
     * 将本地的fcm的token信息上报到自己的服务器
     *
     * @param entity
     */
    public void fcmTokenRegister(Context context, FcmRegisterEntity entity) {
        PLog.i(TAG, "FcmRegisterEntity  entity : %s ", entity.toString());
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            connection = generateConnection(HttpApi.PATH_FCM_TOKEN_REGISTER_V1);

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            os = connection.getOutputStream();
            // The serialized body is kept because its hash is stored after a successful
            // registration.
            String requestBody = entity.toJsonString();
            os.write(requestBody.getBytes());
            os.flush();

            // getResponseCode sends the written body and blocks until the status line arrives or
            // the 5 s timeout expires.
            int status = connection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    is = connection.getInputStream();
                    JSONObject obj = convert(is);
                    // Success needs the JSON field code to read "200". optString also turns a
                    // numeric 200 into "200", while a missing code gives an empty string and
                    // counts as failure.
                    refreshRegisterResult(context, "200".equalsIgnoreCase(obj.optString("code", "")), requestBody);
                    PLog.i(TAG, "register token result: %s", obj);
                    break;
                default:
                    PLog.e(TAG, "REGISTER TOKEN FAILED: status code is %d", status);
            }
        } catch (Exception e) {
            PLog.printStackTrace(e);
            // Besides logging, any exception is recorded through LogService as an sdklog entry
            // with the exception status.
            LogService.LogReport.record(context, -1, "sdklog", PushLogEntity.STATUS_EXCEPTION, e);
        } finally {
            closeStream(os, is);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * On success, stores the hashCode of the exact JSON text in the private preferences file, so
     * an identical later body gives the same int. A failed attempt leaves the previously stored
     * value untouched.
     */
    private void refreshRegisterResult(Context context, boolean success, String requestBody) {
        if (success && requestBody != null) {
            SharedPreferences mPrefs = context.getSharedPreferences(
                    "com.ralsadex.push.library", Context.MODE_PRIVATE);
            mPrefs.edit().putInt("SPF_KEY_TOKEN_REGISTRATION_CODE", requestBody.hashCode()).apply();
        }
    }

    /**
     * Returns true only for HTTP 200 with code "200". Any other status, and any exception, returns
     * false; other statuses are not logged.
     */
    public boolean pushSettings(PushSettingsEntity entity) {
        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            connection = generateConnection(HttpApi.PATH_PUSH_CONFIG_V1);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            os = connection.getOutputStream();
            os.write(entity.toJsonString().getBytes());
            os.flush();

            int status = connection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    is = connection.getInputStream();
                    JSONObject obj = convert(is);
                    return "200".equalsIgnoreCase(obj.optString("code", ""));
            }
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        } finally {
            closeStream(os, is);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return false;
    }

    public void pushLog(PushLogEntity entity) {
        if (entity != null) {
            PLog.i(TAG, "send push log : %s", entity.toString());
        }

        HttpURLConnection connection = null;
        OutputStream os = null;
        InputStream is = null;
        try {
            // Entries of type sdklog go to the SDK log path; every other type goes to the push log
            // path.
            if ("sdklog".equals(entity.getType())) {
                connection = generateConnection(HttpApi.PATH_PUSH_SDK_LOG_REPORT_V1);
            } else {
                connection = generateConnection(HttpApi.PATH_PUSH_LOG_REPORT_V1);
            }
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            os = connection.getOutputStream();
            os.write(entity.toJsonString().getBytes());
            os.flush();

            int status = connection.getResponseCode();
            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    is = connection.getInputStream();
                    JSONObject obj = convert(is);
                    if (!"200".equalsIgnoreCase(obj.optString("code", ""))) {
                    }
                    // The result is logged whatever code the server returned; nothing is retried.
                    Log.i(TAG, "log report result: " + obj);
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        } finally {
            closeStream(os, is);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * 上报推送的信息
     */
    public void pushMsg(PushMsgEntity entity, Context context) {
        // Blocks while post runs. JSON and IO errors are only logged, so a failed report is
        // dropped.
        try {
            String url = "https://collector-gw.backend.example/api/log";
            Log.d(TAG, "pushMsg : " + url);
            post(url, entity.toJsonString());

        } catch (JSONException e) {
            Log.d(TAG, "pushMsg:JSONException" + e.toString());
        } catch (IOException e) {
            Log.d(TAG, "pushMsg:IOException" + e.toString());
        }
    }

    /**
     * 上报推送用户的操作信息
     */
    public void pushAction(PushActionEntity entity) {
        // Same collector endpoint and error handling as pushMsg; only the serialized entity
        // differs.
        try {
            String url = "https://collector-gw.backend.example/api/log";
            Log.d(TAG, "pushAction : " + url);
            post(url, entity.toJsonString());

        } catch (JSONException e) {
            Log.d(TAG, "pushAction:JSONException" + e.toString());
        } catch (IOException e) {
            Log.d(TAG, "pushAction:IOException" + e.toString());
        }
    }


    /**
     * Runs on a new thread, so callers do not block. Each entry gets its own synchronous request.
     */
    public void pushAction(final String json, final Context context) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final String[] offlineLog;
                    // Several stored entries may be joined by |, which is escaped because split
                    // takes a regular expression. For example "a|b" gives two requests; for "a|",
                    // split drops the trailing empty string and sends one.
                    if (json.contains("|")) {
                        offlineLog = json.split("\\|");
                    } else {
                        offlineLog = new String[]{json};
                    }

                    OkHttpClient client = SINGLE_CLIENT.get();
                    for (int i = 0; i < offlineLog.length; i++) {
                        String strContent = offlineLog[i];
                        PLog.i(TAG, "offline log = %s ", strContent);
                        RequestBody body = RequestBody.create(GZIP, strContent);

                        // The Host header is set to a name different from the URL's host, so the
                        // server receives that name. The headers match those in post.
                        Request request = new Request.Builder().header("Host", "collector.backend.example")
                                .addHeader("Connection", "Keep-Alive")
                                .addHeader("Accept-Encoding", "gzip")
                                .addHeader("Content-Encoding", "gzip")
                                .url("https://collector-gw.backend.example/api/log")
                                .post(gzip(body))
                                .build();
                        // Any exception here ends the loop, so the remaining entries are not sent
                        // in this run.
                        Response response = client.newCall(request).execute();
                        try {
                            PLog.i(TAG, "offline log response code= %d ", response.code());
                        } catch (Exception e) {
                            PLog.printStackTrace(e);
                        } finally {
                            Streams.safeClose(response.body());
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
                // Runs after the loop whether it finished or failed. It clears the stored report
                // text in the default preferences, so entries left unsent by an exception are not
                // kept under this key.
                SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                mPrefs.edit().putString("KEY_ACTION_REPORT_CONTEXT", "").apply();
            }
        }.start();
    }

    /**
     * 加载推送消息中携带的图片
     *
     * @param picurl
     * @return
     */
    public Bitmap loadPicture(String picurl) {
        Bitmap bitmap = null;
        // A null or empty URL returns null without any network call.
        if (TextUtils.isEmpty(picurl)) {
            return bitmap;
        }

        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = generateConnection(picurl);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "image/*");
            // Raises the read timeout from generateConnection's 5 s to 10 s for image data.
            connection.setReadTimeout(10000);

            int status = connection.getResponseCode();

            switch (status) {
                case HttpURLConnection.HTTP_OK:
                    is = connection.getInputStream();
                    // decodeStream returns null when the bytes are not a decodable image; a
                    // non-200 status also leaves bitmap null.
                    bitmap = BitmapFactory.decodeStream(is);
                    break;
            }
        } catch (Exception e) {
            Log.d(TAG, Log.getStackTraceString(e));
        } finally {
            closeStream(is);
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }


    /**
     * Synchronous. IOException from execute reaches the caller, where pushMsg and pushAction log
     * it.
     */
    private void post(String url, String json) throws IOException {
        PLog.i(TAG, "post json: %s ", json);
        OkHttpClient client = SINGLE_CLIENT.get();
        // The string is encoded as UTF-8 because the media type carries no charset; gzip() then
        // compresses it on write.
        RequestBody body = RequestBody.create(GZIP, json);

        Request request = new Request.Builder().header("Host", "collector.backend.example")
                .addHeader("Connection", "Keep-Alive")
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("Content-Encoding", "gzip")
                .url(url)
                .post(gzip(body))
                .build();
        // The status code is only logged, so a server error still counts as a normal return.
        Response response = client.newCall(request).execute();
        try {
            PLog.i(TAG, "post responseCode: %d ", response.code());
        } catch (Exception e) {
            PLog.printStackTrace(e);
        } finally {
            // Closing the response body in finally releases the connection even if logging throws.
            Streams.safeClose(response.body());
        }
    }

    /**
     * 使用系统默认的证书校验配置 OkHttp 的 https
     *
     * @param builder
     */
    private static void supportHttps(OkHttpClient.Builder builder) {
        // A null KeyStore makes the factory use the platform's installed CA certificates. The
        // first trust manager is cast to X509TrustManager because OkHttp's sslSocketFactory needs
        // the factory and the trust manager together.
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{tm}, new SecureRandom());
            SSLSocketFactory sSLSocketFactory = sc.getSocketFactory();

            builder.sslSocketFactory(sSLSocketFactory, tm);

        } catch (Exception e) {
            // On failure the builder keeps OkHttp's default TLS configuration.
            PLog.printStackTrace(e);
        }
    }

    /**
     * 支持RequestBody 进行 gzip压缩
     *
     * @param body
     * @return
     */
    private RequestBody gzip(final RequestBody body) {
        // Wraps a body so that its bytes are gzip-compressed as OkHttp writes them; the content
        // type passes through unchanged.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // We don't know the compressed length in advance!
                return -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing the gzip sink writes the gzip trailer; without it the server would
                // receive a truncated stream.
                gzipSink.close();
            }
        };
    }
}
