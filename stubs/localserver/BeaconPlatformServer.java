package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the beacon campaign platform (V1), reached as https://beacons.example:8080 through a
 * JVM hosts file: POST /api/Load answers the campaign plan of stubs/localserver/data/beacons
 * (regions, campaigns with their JavaScript, geofences, the shared area with code.js) for the app
 * key of X-RS-APPUUID; /api/Info, /api/Echo and /api/Notify record what each user sends.
 */
public class BeaconPlatformServer {

    private static final String[] CALLS = {"Load", "Info", "Echo", "Notify"};

    /** What the app sent, per call name, in arrival order (user id in "user"). */
    private static final Map<String, List<JsonObject>> RECEIVED = new HashMap<>();

    public static HttpServer start(int port) throws Exception {
        HttpServer server = LocalServers.createHttps(port);
        synchronized (RECEIVED) {
            RECEIVED.clear();
        }
        for (String call : CALLS) {
            LocalServers.route(server, "/api/" + call, ex -> handle(ex, call));
        }
        server.start();
        return server;
    }

    /** A copy of the requests received for one call (Load, Info, Echo or Notify). */
    public static List<JsonObject> received(String call) {
        synchronized (RECEIVED) {
            List<JsonObject> list = RECEIVED.get(call);
            return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
        }
    }

    private static void handle(HttpExchange ex, String call) throws Exception {
        if (!ex.getRequestMethod().equals("POST")) {
            LocalServers.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        JsonObject plan = LocalServers.readJson(LocalServers.dataFile("beacons/plan.json")).getAsJsonObject();
        String appKey = ex.getRequestHeaders().getFirst("X-RS-APPUUID");
        String user = ex.getRequestHeaders().getFirst("X-RS-USERUUID");
        if (appKey == null || !appKey.equals(plan.get("appKey").getAsString()) || user == null) {
            LocalServers.send(ex, 403, "text/plain", "Unknown application".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String body = new String(LocalServers.readBody(ex), StandardCharsets.UTF_8);
        JsonElement json = body.isEmpty() ? new JsonObject() : new JsonParser().parse(body);
        if (!json.isJsonObject()) {
            LocalServers.send(ex, 400, "text/plain", new byte[0]);
            return;
        }
        JsonObject record = json.getAsJsonObject();
        record.addProperty("user", user);
        int count;
        synchronized (RECEIVED) {
            List<JsonObject> list = RECEIVED.get(call);
            if (list == null) {
                list = new ArrayList<>();
                RECEIVED.put(call, list);
            }
            list.add(record);
            count = list.size();
        }
        JsonObject reply;
        if (call.equals("Load")) {
            reply = plan.getAsJsonObject("plan");
            JsonObject sharedArea = plan.getAsJsonObject("sharedArea");
            sharedArea.addProperty("code", new String(Files.readAllBytes(
                    LocalServers.dataFile("beacons/code.js").toPath()), StandardCharsets.UTF_8));
            reply.add("sa", sharedArea);
        } else {
            reply = new JsonObject();
            reply.addProperty("received", count);
        }
        LocalServers.sendJson(ex, 200, reply);
    }
}
