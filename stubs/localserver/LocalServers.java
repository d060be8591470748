package localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in start program for the servers the app calls and that can't be had here: it starts the
 * local replacements (mall API, cinema, gift card, beacon platform, files) on this machine's
 * loopback, on the ports of stubs/localserver/servers.properties, prints them and runs until killed.
 * Also holds the small helpers the servers share (settings, data files, replies).
 */
public final class LocalServers {

    /** Project root; the settings, data and bundle paths are relative to it. */
    static final File ROOT = new File(System.getProperty("localserver.root", "."));

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static Properties settings;

    private LocalServers() {
    }

    public static void main(String[] args) throws Exception {
        for (String name : NAMES) {
            start(name);
            System.out.println(name + " " + port(name));
        }

        System.out.println("Local servers running; stop with Ctrl-C.");
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    /** The servers, by their names in servers.properties. */
    public static final String[] NAMES = {"mall", "cinema", "giftcard", "beacons", "files", "loyalty"};

    /** Starts one server, by its name in servers.properties, on its port there. */
    public static HttpServer start(String name) throws Exception {
        Starter starter;
        switch (name) {
            case "mall": starter = MallServer::start; break;
            case "cinema": starter = CinemaServer::start; break;
            case "giftcard": starter = GiftCardServer::start; break;
            case "beacons": starter = BeaconPlatformServer::start; break;
            case "files": starter = FileServer::start; break;
            case "loyalty": starter = LoyaltyServer::start; break;
            default: throw new IllegalArgumentException(name);
        }
        return starter.start(port(name));
    }

    /** The start(int) of one server. */
    interface Starter {
        HttpServer start(int port) throws Exception;
    }

    static synchronized Properties settings() {
        if (settings == null) {
            settings = new Properties();
            File f = new File(ROOT, "stubs/localserver/servers.properties");
            try (InputStream in = new FileInputStream(f)) {
                settings.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + f, e);
            }
        }
        return settings;
    }

    static String setting(String key) {
        return System.getProperty("localserver." + key, settings().getProperty(key));
    }

    static int port(String name) {
        return Integer.parseInt(setting(name).trim());
    }

    /** A plain HTTP server on the loopback address, one thread per request. */
    static HttpServer create(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /** As create, over TLS with the local servers' key. */
    static HttpServer createHttps(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    /** The TLS key made by keytool at build time (servers.properties: keystore, keystore.password). */
    private static SSLContext sslContext() throws Exception {
        File file = new File(setting("keystore"));
        if (!file.isAbsolute()) {
            file = new File(ROOT, file.getPath());
        }
        char[] password = setting("keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** A request handler that may throw: the failure becomes a 500 reply. */
    interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    static void route(HttpServer server, String path, Route route) {
        server.createContext(path, ex -> {
            try {
                route.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
    }

    static File dataFile(String name) {
        return new File(ROOT, "stubs/localserver/data/" + name);
    }

    static File bundleFile(String name) {
        return new File(ROOT, "src/main/bundle/" + name);
    }

    static JsonElement readJson(File f) throws IOException {
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r);
        }
    }

    static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Query parameters of the request, URL-decoded. */
    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) {
            return params;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decodeQuery(key), decodeQuery(value));
        }
        return params;
    }

    static String decodeQuery(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes one path segment: "+" stays a plus sign there. */
    static String decodePath(String s) {
        return decodeQuery(s.replace("+", "%2B"));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendJson(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }
}
