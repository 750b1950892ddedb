/*
 * Stand-in for the remote servers the app talks to (statistics, settings/feedback, push, collector),
 * which can't be had here. One small program on this machine only: HTTPS on 127.0.0.1:443 (the
 * certificate made at build time in target/tls) and HTTP on 127.0.0.1:80. The app's addresses stay as
 * written; a run reaches this server through the hosts file (target/tls/hosts). Each area registers its
 * endpoints in start(); what each endpoint received is kept so that a run can read it back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    /** What the endpoints accepted, by path, in the order received. */
    public static final Map<String, List<String>> RECEIVED = new ConcurrentHashMap<>();

    private static StandInServer sRunning;

    private final HttpsServer https;
    private final HttpServer http;

    private StandInServer() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/tls/ks.p12"))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);
        // initialises the JDK's TLS now, before Robolectric puts Conscrypt first among the providers
        sc.createSSLEngine();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sc));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    }

    /** Starts the server once; later calls return the running one. */
    public static synchronized StandInServer start() throws Exception {
        if (sRunning == null) {
            StandInServer s = new StandInServer();
            // endpoints of each area
            StatsEndpoints.register(s);
            SettingsEndpoints.register(s);
            PushEndpoints.register(s);

            // each exchange on its own thread, so one slow client does not hold up the others
            s.https.setExecutor(Executors.newCachedThreadPool());
            s.http.setExecutor(Executors.newCachedThreadPool());
            s.https.start();
            s.http.start();
            sRunning = s;
        }
        return sRunning;
    }

    /** Serves path on both ports. */
    void context(String path, HttpHandler handler) {
        https.createContext(path, handler);
        http.createContext(path, handler);
    }

    static void keep(String path, String body) {
        RECEIVED.computeIfAbsent(path, k -> Collections.synchronizedList(new ArrayList<>())).add(body);
    }

    public static List<String> received(String path) {
        List<String> l = RECEIVED.get(path);
        return l == null ? new ArrayList<>() : l;
    }

    static byte[] body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    static void answer(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stand-in server on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }
}
