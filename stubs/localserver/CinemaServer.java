/*
 * Serves a local HTTP route that reads cinemas.json again on each request and reshapes the asked
 * cinema's films into a nested reply. The reply is a one-item array whose "results" hold two
 * parts: first one event per show, then one content per film.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

/**
 * Stand-in for the cinema programme API: GET /cinema?app=...&m=kpGetCinemaInfos&v=1&f=jsoni&p=
 * {"cinemaID":N} answers the films and show times of that cinema from
 * stubs/localserver/data/cinemas.json (keyed by the cinema's placeID).
 */
public class CinemaServer {

    public static HttpServer start(int port) throws Exception {
        HttpServer server = LocalServers.create(port);
        LocalServers.route(server, "/cinema", CinemaServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = LocalServers.query(ex);
        if (!"kpGetCinemaInfos".equals(q.get("m")) || q.get("p") == null) {
            LocalServers.sendJson(ex, 400, error("Unknown method " + q.get("m")));
            return;
        }
        JsonElement p = new JsonParser().parse(q.get("p"));
        String cinemaId = p.isJsonObject() && p.getAsJsonObject().has("cinemaID")
                ? p.getAsJsonObject().get("cinemaID").getAsString() : null;
        JsonElement cinema = LocalServers.readJson(LocalServers.dataFile("cinemas.json")).getAsJsonObject()
                .get(String.valueOf(cinemaId));
        if (cinema == null) {
            LocalServers.sendJson(ex, 404, error("Unknown cinema " + cinemaId));
            return;
        }
        // Show times go to "events", one item per show (content_id names the film) that holds the
        // show's version and times in its own "events"; films go to "contents".
        JsonArray events = new JsonArray();
        JsonArray contents = new JsonArray();
        for (JsonElement f : cinema.getAsJsonObject().getAsJsonArray("films")) {
            JsonObject film = f.getAsJsonObject();
            String id = film.get("id").getAsString();
            for (JsonElement s : film.getAsJsonArray("shows")) {
                JsonObject show = new JsonObject();
                show.addProperty("version", s.getAsJsonObject().get("version").getAsString());
                show.addProperty("literal_schedule", s.getAsJsonObject().get("times").getAsString());
                JsonObject event = new JsonObject();
                event.addProperty("content_id", id);
                event.add("events", new JsonArray());
                event.getAsJsonArray("events").add(show);
                events.add(event);
            }
            JsonObject content = new JsonObject();
            content.addProperty("id", id);
            JsonArray info = new JsonArray();
            info.add(film.getAsJsonObject("info"));
            content.add("contents", info);
            contents.add(content);
        }
        JsonObject eventsPart = new JsonObject();
        eventsPart.add("events", events);
        JsonObject contentsPart = new JsonObject();
        contentsPart.add("contents", contents);
        JsonArray results = new JsonArray();
        results.add(eventsPart);
        results.add(contentsPart);
        JsonObject wrapper = new JsonObject();
        wrapper.add("results", results);
        JsonArray reply = new JsonArray();
        reply.add(wrapper);
        LocalServers.sendJson(ex, 200, reply);
    }

    private static JsonObject error(String message) {
        JsonObject e = new JsonObject();
        e.addProperty("error", message);
        return e;
    }
}
