/*
 * Stand-in for the push server (https://api.backend.example, staging https://staging.backend.example)
 * and its collector (https://collector-gw.backend.example/api/log), part of the stand-in server
 * program. The push server holds the Firebase options of each package it serves and answers them
 * as a google-services style config; it keeps the registrations, push settings and logs it
 * receives and answers {"code":"200"} for a well-formed body (a registration must name a token and
 * an app id the server handed out), an error otherwise. The collector gunzips the events it gets
 * and keeps them. It also serves the images push messages name (/push/images/<name>.png): a small
 * solid PNG whose colour follows the name.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class PushEndpoints {
    public static final String CONFIG = "/api/v1/app/config";
    public static final String REGISTRATION = "/api/v1/push/registration/save";
    public static final String SETTING = "/api/v1/push/setting/save";
    public static final String LOG = "/api/v1/log/save";
    public static final String SDK_LOG = "/api/v1/log/sdk/save";
    public static final String COLLECTOR = "/api/log";
    public static final String IMAGES = "/push/images/";

    /** Firebase options by package: project number, app id, api key. */
    public static final Map<String, String[]> OPTIONS = new ConcurrentHashMap<>();

    static {
        OPTIONS.put("com.ralsalia.soundrecorder", new String[]{"104857600", "1:104857600:android:5d1e0f2a", "AIzaStandInKey"});
    }

    public static void register(StandInServer s) {
        s.context(CONFIG, ex -> {
            String query = ex.getRequestURI().getQuery();
            String pkg = query != null && query.startsWith("packageName=") ? query.substring(12) : "";
            String[] o = OPTIONS.get(pkg);
            if (!"GET".equals(ex.getRequestMethod()) || o == null) {
                StandInServer.answer(ex, 404, "{\"code\":\"404\",\"message\":\"no config for package\"}");
                return;
            }
            StandInServer.answer(ex, 200, "{\"code\":\"200\",\"data\":{\"project_info\":{\"project_number\":\"" + o[0]
                    + "\",\"firebase_url\":\"https://" + o[0] + ".firebaseio.example\",\"storage_bucket\":\"" + o[0]
                    + ".appspot.example\"},\"client\":[{\"client_info\":{\"mobilesdk_app_id\":\"" + o[1]
                    + "\",\"android_client_info\":{\"package_name\":\"" + pkg + "\"}},\"api_key\":[{\"current_key\":\""
                    + o[2] + "\"}]}]}}");
        });
        s.context(REGISTRATION, ex -> keepJson(ex, REGISTRATION, "token", "appId"));
        s.context(SETTING, ex -> keepJson(ex, SETTING, "token", "allowed"));
        s.context(LOG, ex -> keepJson(ex, LOG, "type", "messageId"));
        s.context(SDK_LOG, ex -> keepJson(ex, SDK_LOG, "type", "sdkLog"));
        s.context(COLLECTOR, ex -> {
            try {
                byte[] body = StandInServer.body(ex);
                if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                        in.transferTo(out);
                    }
                    body = out.toByteArray();
                }
                String json = new String(body, StandardCharsets.UTF_8).trim();
                if (!json.startsWith("{") || !json.endsWith("}") || !json.contains("\"operationp\":[")) {
                    throw new IOException("not an event batch");
                }
                StandInServer.keep(COLLECTOR, json);
                StandInServer.answer(ex, 200, "{\"code\":\"200\"}");
            } catch (IOException e) {
                StandInServer.answer(ex, 400, "{\"code\":\"400\",\"message\":\"bad event\"}");
            }
        });
        s.context(IMAGES, ex -> {
            byte[] png = png(ex.getRequestURI().getPath().hashCode());
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
    }

    /** Keeps a JSON object body that has every required field (and a known appId), else refuses it. */
    private static void keepJson(HttpExchange ex, String path, String... required) throws IOException {
        String body = new String(StandInServer.body(ex), StandardCharsets.UTF_8);
        String error = body.trim().startsWith("{") && body.trim().endsWith("}") ? null : "not a JSON object";
        for (String key : required) {
            if (error == null && field(body, key).isEmpty()) {
                error = "missing " + key;
            }
        }
        String appId = field(body, "appId");
        if (error == null && !appId.isEmpty() && OPTIONS.values().stream().noneMatch(o -> o[1].equals(appId))) {
            error = "unknown appId";
        }
        if (error != null) {
            StandInServer.answer(ex, 400, "{\"code\":\"400\",\"message\":\"" + error + "\"}");
            return;
        }
        StandInServer.keep(path, body);
        StandInServer.answer(ex, 200, "{\"code\":\"200\"}");
    }

    private static final Pattern FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"|[^,}\\s]+)");

    /** The value of a top-level field of a flat JSON object, "" when absent. */
    static String field(String json, String key) {
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            if (m.group(1).equals(key)) {
                return m.group(3) != null ? m.group(3) : m.group(2);
            }
        }
        return "";
    }

    /** A 16x16 PNG of one colour. */
    static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(idat)) {
            raw.writeTo(d);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(16).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
