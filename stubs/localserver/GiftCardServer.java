/*
 * Checks the Basic header against the giftcard.credentials setting, then looks up the card number
 * in giftcards.json, which is read again on each request. Except for a wrong method, each outcome
 * is sent as HTTP 200, and status.code carries the result: 401, 400, 404, or 0 with solde and
 * dateValidite.
 */
package localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the gift card balance API: POST /giftcard {"cardNumber":N} with Basic credentials
 * (servers.properties giftcard.credentials) answers the card's balance and validity date from
 * stubs/localserver/data/giftcards.json; status code 0 is success, any other code an error.
 */
public class GiftCardServer {

    private static final int BAD_CREDENTIALS = 401;
    private static final int UNKNOWN_CARD = 404;
    private static final int BAD_REQUEST = 400;

    public static HttpServer start(int port) throws Exception {
        HttpServer server = LocalServers.create(port);
        LocalServers.route(server, "/giftcard", GiftCardServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws Exception {
        if (!ex.getRequestMethod().equals("POST")) {
            LocalServers.send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ") || !credentials(auth.substring(6).trim())
                .equals(LocalServers.setting("giftcard.credentials"))) {
            LocalServers.sendJson(ex, 200, reply(BAD_CREDENTIALS, "Bad credentials", null));
            return;
        }
        JsonElement body;
        try {
            body = new JsonParser().parse(new String(LocalServers.readBody(ex), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            body = null;
        }
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("cardNumber")) {
            LocalServers.sendJson(ex, 200, reply(BAD_REQUEST, "Missing card number", null));
            return;
        }
        String number = body.getAsJsonObject().get("cardNumber").getAsString();
        JsonElement card = LocalServers.readJson(LocalServers.dataFile("giftcards.json")).getAsJsonObject().get(number);
        if (card == null) {
            LocalServers.sendJson(ex, 200, reply(UNKNOWN_CARD, "Unknown card " + number, null));
            return;
        }
        JsonObject result = new JsonObject();
        result.addProperty("solde", card.getAsJsonObject().get("balance").getAsString());
        result.addProperty("dateValidite", card.getAsJsonObject().get("validUntil").getAsString());
        LocalServers.sendJson(ex, 200, reply(0, "", result));
    }

    /** The decoded user:password of a Basic header; the app sends it in the URL-safe alphabet. */
    private static String credentials(String encoded) {
        try {
            return new String(Base64.getUrlDecoder().decode(encoded.replace('+', '-').replace('/', '_')),
                    StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static JsonObject reply(int code, String message, JsonObject result) {
        JsonObject status = new JsonObject();
        status.addProperty("code", code);
        status.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("status", status);
        if (result != null) {
            reply.add("result", result);
        }
        return reply;
    }
}
