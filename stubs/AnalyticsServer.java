/*
 * Stand-in for the analytics server that the SDK reports to (https://tg.analytics.example under
 * /mtj/index.php/ and /mcv_third/index.php/), for the tests and the example only: the real server
 * can't be had here. It serves HTTPS on 127.0.0.1:443 with the key store that the JVM trusts
 * (javax.net.ssl.trustStore), checks each report as the SDK's callers expect, answers the JSON
 * that ObjBean reads, with the codes of CpsService, and keeps every request it answered.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AnalyticsServer {

    /** One request as the server saw it: its path under the base, its parameters and the code it answered. */
    public static final class Received {
        public final String path;
        public final Map<String, String> params;
        public final int code;

        Received(String path, Map<String, String> params, int code) {
            this.path = path;
            this.params = params;
            this.code = code;
        }

        @Override
        public String toString() {
            return path + " " + params + " -> " + code;
        }
    }

    private static final List<String> BASES = Arrays.asList("/mtj/index.php/", "/mcv_third/index.php/");
    private static final Set<String> PATHS = new HashSet<String>(Arrays.asList("index/sdk", "user/install",
            "user/register", "user/login", "user/login_trial", "user/phoneLogin", "user/roleinfo_v1",
            "pay/paylog", "user/tryplay", "user/logout"));

    private final Map<String, String> keys;
    private final Set<String> installs = Collections.synchronizedSet(new HashSet<String>());
    private final List<Received> received = new CopyOnWriteArrayList<Received>();
    private final HttpsServer server;

    /** Starts serving; keys maps each game id (gid) to the key its reports are signed with. */
    public AnalyticsServer(Map<String, String> keys) throws Exception {
        this.keys = keys;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Every request answered so far, oldest first. */
    public List<Received> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        for (String base : BASES) {
            if (path.startsWith(base)) {
                path = path.substring(base.length());
                break;
            }
        }
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        int code = answer(path, params);
        received.add(new Received(path, params, code));
        byte[] body = ("{\"code\":" + code + ",\"msg\":\"" + message(code) + "\",\"data\":{}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private int answer(String path, Map<String, String> params) {
        if (!PATHS.contains(path)) {
            return 404;
        }
        if (!params.containsKey("gid") || !params.containsKey("time") || !params.containsKey("sign")) {
            return -101;
        }
        String key = keys.get(params.get("gid"));
        if (key == null || !expectedSign(params, key).equals(params.get("sign"))) {
            return -102;
        }
        if (path.equals("user/install") && !installs.add(params.get("gid") + "/" + params.get("device"))) {
            return -103;
        }
        return 200;
    }

    /** MD5 hex of the values of every parameter but sign and role, in sorted key order, then the key. */
    private static String expectedSign(Map<String, String> params, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (!entry.getKey().equals("sign") && !entry.getKey().equals("role")) {
                text.append(entry.getValue());
            }
        }
        text.append(key);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String message(int code) {
        switch (code) {
            case 200: return "ok";
            case -101: return "params lack";
            case -102: return "sign error";
            case -103: return "install exist";
            default: return "request illegal";
        }
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }
}
