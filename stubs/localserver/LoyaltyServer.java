package localserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the GoLoyal loyalty API (SERVERS.md section 6) that the loyalty library
 * (se.melterel.goloyalcore, Retrofit rest/WebApiService) calls at the app's GoLoyalAPIBaseURL:
 * customers and their sessions, anonymous customers, the theme and its hash, profile fields,
 * stores, offers, campaigns, challenge chains with per-customer progress, rewards, vouchers with
 * quantities, points, coupons, history, favourites, posts, hours and floor plans. The seed is
 * stubs/localserver/data/loyalty.json; all state lives in memory and every answer is computed
 * from it and the request. Loopback only; API key "local-key".
 */
public class LoyaltyServer implements HttpHandler {

    public static final String KEY = "local-key";
    private static final Gson GSON = new Gson();
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PROFILE = {"firstname", "lastname", "email", "mobile", "address",
            "zipcode", "city", "birthday", "gender"};
    private static final String[] OPTINS = {"optin-email", "optin-sms", "optin-push", "optin-facebook", "optin-twitter"};

    /** One customer, anonymous while username and activation are null. */
    static final class Customer {
        final String guid = UUID.randomUUID().toString();
        final String code = String.valueOf(100000 + Math.abs(guid.hashCode() % 900000));
        String username, password, deleteToken, activation;
        JsonObject profile = new JsonObject();
        int points;
        boolean firstLogin = true;
        final Set<Integer> usedOffers = new LinkedHashSet<>(), favStores = new LinkedHashSet<>(),
                favOffers = new LinkedHashSet<>(), favVouchers = new LinkedHashSet<>(), favChallenges = new LinkedHashSet<>();
        /** Steps done per challenge chain (index), counted over the whole chain. */
        final Map<Integer, Integer> chainSteps = new HashMap<>();
        final List<JsonObject> rewards = new ArrayList<>(), coupons = new ArrayList<>(), history = new ArrayList<>(),
                beaconEvents = new ArrayList<>();
        final List<String> devices = new ArrayList<>();
    }

    private final JsonObject seed;
    private final JsonObject theme;
    private final String themeHash;
    private final List<Customer> customers = new ArrayList<>();
    private final Map<String, Customer> sessions = new HashMap<>();
    private final Map<Integer, Integer> voucherQuantity = new HashMap<>();
    private int nextId = 1000;

    LoyaltyServer(JsonObject seed) throws Exception {
        this.seed = seed;
        theme = seed.getAsJsonObject("theme").deepCopy();
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(GSON.toJson(theme).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sha) {
            hex.append(String.format("%02x", b));
        }
        themeHash = hex.toString();
        theme.addProperty("hash", themeHash);
        for (JsonElement e : seed.getAsJsonArray("customers")) {
            JsonObject c = e.getAsJsonObject();
            Customer customer = new Customer();
            customer.username = c.get("username").getAsString();
            customer.password = c.get("password").getAsString();
            customer.points = c.get("points").getAsInt();
            customer.profile = c.getAsJsonObject("profile").deepCopy();
            customers.add(customer);
        }
        for (JsonElement v : seed.getAsJsonArray("vouchers")) {
            JsonElement q = v.getAsJsonObject().get("quantity");
            voucherQuantity.put(id(v), q == null || q.isJsonNull() ? null : q.getAsInt());
        }
    }

    /** Starts a server with fresh state from the seed on 127.0.0.1:port. */
    public static HttpServer start(int port) throws Exception {
        File root = new File(System.getProperty("localserver.root", "."));
        JsonObject seed;
        try (Reader r = new InputStreamReader(new FileInputStream(new File(root, "stubs/localserver/data/loyalty.json")),
                StandardCharsets.UTF_8)) {
            seed = new JsonParser().parse(r).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new LoyaltyServer(seed));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8083);
        System.out.println("Loyalty server on http://localhost:" + (args.length > 0 ? args[0] : "8083") + "/");
    }

    /** An error answer: {msg, error, status}. */
    static final class Failure extends Exception {
        final int status;

        Failure(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            JsonObject body = raw.length == 0 ? new JsonObject() : new JsonParser().parse(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            Object answer;
            synchronized (this) {
                answer = route(ex, ex.getRequestMethod(), path, q, body);
            }
            if (!path.equals("theme")) {
                ex.getResponseHeaders().set("Theme", themeHash);
            }
            if (answer instanceof String) {
                send(ex, 200, "text/html; charset=utf-8", (String) answer);
            } else {
                JsonObject json = (JsonObject) answer;
                json.addProperty("error", false);
                json.addProperty("status", 200);
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json));
            }
        } catch (Failure f) {
            JsonObject json = new JsonObject();
            json.addProperty("msg", f.getMessage());
            json.addProperty("error", true);
            json.addProperty("status", f.status);
            send(ex, f.status, "application/json; charset=utf-8", GSON.toJson(json));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", "{\"msg\":\"" + e + "\",\"error\":true,\"status\":500}");
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, String method, String path, Map<String, String> q, JsonObject body) throws Exception {
        String key = q.containsKey("key") ? q.get("key") : str(body, "key");
        if (!KEY.equals(key)) {
            throw new Failure(403, "Invalid API key");
        }
        String version = ex.getRequestHeaders().getFirst("Client-Version");
        if (version != null && compareVersions(version, seed.get("min_version").getAsString()) < 0) {
            throw new Failure(410, "Please update the app");
        }
        Customer me = sessions.get(ex.getRequestHeaders().getFirst("Session-Id"));
        if ((path.startsWith("me/") || path.equals("register")) && me == null) {
            throw new Failure(401, "Invalid session");
        }
        String[] p = path.split("/");
        Integer id = p.length > 2 && p[2].matches("\\d+") ? Integer.valueOf(p[2]) : null;
        String op = method + " " + path.replaceAll("/\\d+(/|$)", "/{id}$1");
        switch (op) {
            case "GET theme":
                return with("theme", theme);
            case "POST login":
                return login(body);
            case "POST anonymous": {
                Customer c = new Customer();
                customers.add(c);
                JsonObject customer = customerJson(c);
                customer.addProperty("session_id", newSession(c));
                return with("customer", customer);
            }
            case "GET profilefields":
            case "GET registerfields":
                return with("fields", seed.get("profile_fields"));
            case "POST register":
                return register(me, body);
            case "GET validatefield":
                validate(q.get("fieldname"), q.get("fieldvalue"));
                return msg("Valid");
            case "GET me/profile":
                return with("customer", customerJson(me));
            case "PUT me/profile":
                for (String f : concat(PROFILE, OPTINS)) {
                    if (body.has(f)) {
                        me.profile.add(f, body.get(f));
                    }
                }
                me.firstLogin = false;
                return msg("Profile updated");
            case "GET me/profile/progress": {
                int filled = 0;
                for (String f : PROFILE) {
                    filled += str(me.profile, f) != null && !str(me.profile, f).isEmpty() ? 1 : 0;
                }
                return with("progress", filled * 100 / PROFILE.length);
            }
            case "PUT me/profile/verifyrequest":
                for (String f : new String[]{"email", "mobile"}) {
                    if (body.has(f)) {
                        validate(f, str(body, f));
                        me.profile.addProperty(f, str(body, f));
                        return msg("Verified " + str(body, f));
                    }
                }
                throw new Failure(400, "Nothing to verify");
            case "GET me/profile/delete":
                me.deleteToken = UUID.randomUUID().toString();
                return with("token", me.deleteToken);
            case "DELETE me/profile":
                if (me.deleteToken == null || !me.deleteToken.equals(str(body, "token"))) {
                    throw new Failure(403, "Invalid delete token");
                }
                customers.remove(me);
                sessions.values().removeAll(Collections.singleton(me));
                return msg("Profile deleted");
            case "POST me/devices":
                me.devices.remove(str(body, "token"));
                me.devices.add(str(body, "token"));
                return msg("Device registered");
            case "DELETE me/logout":
                sessions.remove(ex.getRequestHeaders().getFirst("Session-Id"));
                return msg("Logged out");
            case "POST recover":
                for (Customer c : customers) {
                    if (c.username != null && (eq(str(body, "email"), str(c.profile, "email")) || eq(str(body, "mobile"), str(c.profile, "mobile")))) {
                        return msg("A reset link was sent");
                    }
                }
                throw new Failure(404, "User not found");
            case "GET me/stores":
                return with("stores", stores(ids(q.get("category_ids")), ids(q.get("region_ids"))));
            case "GET me/stores/{id}":
                return with("store", storeJson(find("stores", id)));
            case "GET me/stores/{id}/beacons":
                return with("beacons", find("stores", id).get("beacons"));
            case "GET me/stores/{id}/offers":
                return with("offers", offers(Collections.singletonList(id), null, null, null));
            case "POST me/stores/{id}/spend":
                return spend(me, find("stores", id), body);
            case "GET floorplans":
                return with("floorplans", seed.get("floorplans"));
            case "GET offers":
                return with("offers", offers(ids(q.get("store_ids")), null, q.get("orderby"), q.get("sort")));
            case "GET offers/{id}":
                return with("offer", offerJson(find("offers", Integer.valueOf(p[1]))));
            case "POST me/offers/{id}/use":
                return useOffer(me, find("offers", id), body);
            case "GET me/campaigns":
            case "GET me/campaigns/count": {
                JsonArray active = new JsonArray();
                for (JsonElement c : seed.getAsJsonArray("campaigns")) {
                    if (str(c.getAsJsonObject(), "endtime") == null || str(c.getAsJsonObject(), "endtime").compareTo(now()) > 0) {
                        active.add(campaignJson(c.getAsJsonObject()));
                    }
                }
                return op.endsWith("count") ? with("count", active.size()) : with("campaigns", active);
            }
            case "GET me/campaigns/{id}":
                return with("campaign", campaignJson(find("campaigns", id)));
            case "GET me/campaigns/{id}/offers":
                return with("offers", offers(null, find("campaigns", id).get("id").getAsInt(), null, null));
            case "GET me/challenges":
                return with("challenge_chains", chains(me, q.get("filter"), q.get("orderby")));
            case "GET me/challenges/{id}":
                for (int i = 0; i < chainCount(); i++) {
                    JsonArray chain = chainJson(me, i);
                    for (JsonElement c : chain) {
                        if (id(c) == id) {
                            return with("challenge_chain", chain);
                        }
                    }
                }
                throw new Failure(404, "Challenge not found");
            case "PUT me/challenges/{id}/favorite":
                chainOf(id);
                if (!me.favChallenges.remove(id)) {
                    me.favChallenges.add(id);
                }
                return with("favorite", me.favChallenges.contains(id));
            case "GET me/challenges/progress":
                return with("progress", progress(me));
            case "GET me/rewards":
                return with("rewards", GSON.toJsonTree(me.rewards));
            case "GET me/rewards/count":
                return with("count", me.rewards.size());
            case "GET me/vouchers": {
                List<Integer> storeIds = ids(q.get("store_ids"));
                JsonArray vouchers = new JsonArray();
                for (JsonElement v : seed.getAsJsonArray("vouchers")) {
                    if (storeIds == null || storeIds.contains(v.getAsJsonObject().get("store_id").getAsInt())) {
                        vouchers.add(voucherJson(v.getAsJsonObject()));
                    }
                }
                return with("vouchers", vouchers);
            }
            case "GET me/vouchers/{id}":
                return with("voucher", voucherJson(find("vouchers", id)));
            case "POST me/vouchers/{id}/use":
                return useVoucher(me, find("vouchers", id), body);
            case "GET me/points":
                return with("points", me.points);
            case "GET me/coupons/{id}":
                for (JsonObject c : me.coupons) {
                    if (id(c) == id) {
                        return with("coupon", c);
                    }
                }
                throw new Failure(404, "Coupon not found");
            case "GET me/history": {
                List<JsonObject> events = new ArrayList<>(me.history);
                Collections.reverse(events);
                return with("events", GSON.toJsonTree(events));
            }
            case "GET me/favorites": {
                JsonObject favs = new JsonObject();
                favs.add("stores", pick("stores", me.favStores));
                favs.add("offers", pick("offers", me.favOffers));
                favs.add("vouchers", pick("vouchers", me.favVouchers));
                return favs;
            }
            case "PUT me/favorites":
            case "DELETE me/favorites":
                boolean add = method.equals("PUT");
                favorite(me.favStores, body, "store_ids", "stores", add);
                favorite(me.favOffers, body, "offer_ids", "offers", add);
                favorite(me.favVouchers, body, "voucher_ids", "vouchers", add);
                return msg(add ? "Favorites added" : "Favorites removed");
            case "GET posts": {
                JsonArray posts = new JsonArray();
                for (JsonElement e : seed.getAsJsonArray("posts")) {
                    JsonObject post = e.getAsJsonObject();
                    if ((q.get("category_name") == null || q.get("category_name").equals(str(post, "category")))
                            && (q.get("store_id") == null || q.get("store_id").equals(str(post, "store_id")))) {
                        posts.add(post);
                    }
                }
                return with("posts", posts);
            }
            case "GET instagram":
                return with("instaposts", seed.get("instaposts"));
            case "GET hours/today": {
                String day = new SimpleDateFormat("EEE", Locale.ENGLISH).format(new Date()).toLowerCase(Locale.ENGLISH);
                return with("hours", seed.getAsJsonObject("hours").get(day));
            }
            case "GET hours": {
                StringBuilder html = new StringBuilder("<table>");
                for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("hours").entrySet()) {
                    html.append("<tr><td>").append(e.getKey()).append("</td><td>").append(e.getValue().getAsString()).append("</td></tr>");
                }
                return with("html", html.append("</table>").toString());
            }
            case "GET me/share/sms": {
                JsonObject share = new JsonObject();
                share.addProperty("message", String.format(seed.get("share_message").getAsString(), me.code));
                return share;
            }
            case "GET startscreen":
                return with("url", seed.get("startscreen"));
            case "GET beaconregions":
                return with("regions", seed.get("beaconregions"));
            case "POST me/beaconevent":
                body.remove("key");
                body.addProperty("created", now());
                me.beaconEvents.add(body);
                return msg("Event received");
            default:
                if (method.equals("GET") && p.length == 2 && p[0].equals("posts")) {
                    JsonObject post = null;
                    for (JsonElement e : seed.getAsJsonArray("posts")) {
                        post = p[1].equals(str(e.getAsJsonObject(), "name")) ? e.getAsJsonObject() : post;
                    }
                    if (post == null) {
                        throw new Failure(404, "Post not found");
                    }
                    return q.get("type") != null ? "<html><body>" + str(post, "text") + "</body></html>" : with("post", post);
                }
                throw new Failure(404, "No such endpoint: " + method + " " + path);
        }
    }

    // ---- profile -------------------------------------------------------------------------

    private JsonObject login(JsonObject body) throws Failure {
        for (Customer c : customers) {
            boolean byGuid = body.has("guid") && c.guid.equals(str(body, "guid"));
            boolean byPassword = c.username != null && c.username.equalsIgnoreCase(String.valueOf(str(body, "username")))
                    && c.password.equals(str(body, "password"));
            if (byGuid || byPassword) {
                JsonObject answer = msg("Logged in");
                answer.addProperty("session_id", newSession(c));
                return answer;
            }
        }
        throw new Failure(401, "Wrong username or password");
    }

    private JsonObject register(Customer me, JsonObject body) throws Failure {
        String username = str(body, "username"), email = str(body, "email");
        // The profile form sends neither: the customer is registered by its e-mail and waits for
        // activation by the given method (e-mail when none is given).
        String activation = username == null && str(body, "password") == null
                ? (body.has("activate") ? str(body, "activate") : "email") : null;
        if (activation == null && (username == null || username.isEmpty() || str(body, "password") == null || str(body, "password").isEmpty())) {
            throw new Failure(422, "Username and password are required");
        }
        for (Customer c : customers) {
            if (activation == null ? username.equalsIgnoreCase(c.username) : eq(email, str(c.profile, "email"))) {
                throw new Failure(422, (activation == null ? "Username" : "E-mail") + " already registered");
            }
        }
        for (JsonElement f : seed.getAsJsonArray("register_required")) {
            validate(f.getAsString(), str(body, f.getAsString()));
        }
        // An anonymous session becomes the new account, keeping its points and history.
        Customer c = me.username == null && me.activation == null ? me : new Customer();
        if (c != me) {
            customers.add(c);
        }
        c.username = username;
        c.password = str(body, "password");
        c.activation = activation;
        for (String f : concat(PROFILE, OPTINS)) {
            if (body.has(f)) {
                c.profile.add(f, body.get(f));
            }
        }
        return msg(activation == null ? "Registered" : "Welcome " + str(body, "firstname") + "! The activation link was sent by "
                + activation + " to " + ("sms".equals(activation) ? str(body, "mobile") : email));
    }

    private void validate(String field, String value) throws Failure {
        JsonObject def = null;
        for (JsonElement f : seed.getAsJsonArray("profile_fields")) {
            def = f.getAsJsonObject().get("name").getAsString().equals(field) ? f.getAsJsonObject() : def;
        }
        if (def == null) {
            throw new Failure(400, "Unknown field " + field);
        }
        if (value == null || value.isEmpty()) {
            if (def.get("required").getAsBoolean()) {
                throw new Failure(422, field + " is required");
            }
            return;
        }
        String pattern = field.equals("email") ? "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" : field.equals("mobile") ? "\\+?[0-9 ]{6,15}"
                : field.equals("zipcode") ? "[0-9]{5}" : field.equals("birthday") ? "\\d{4}-\\d{2}-\\d{2}"
                : field.equals("gender") ? "male|female|none" : ".+";
        if (!value.matches(pattern)) {
            throw new Failure(422, "Invalid " + field);
        }
    }

    private JsonObject customerJson(Customer c) {
        JsonObject json = c.profile.deepCopy();
        json.addProperty("guid", c.guid);
        json.addProperty("username", c.username);
        json.addProperty("points", c.points);
        json.addProperty("isfirstlogin", c.firstLogin);
        json.addProperty("code", c.code);
        return json;
    }

    private String newSession(Customer c) {
        String session = UUID.randomUUID().toString();
        sessions.put(session, c);
        return session;
    }

    // ---- stores and offers ---------------------------------------------------------------

    private JsonArray stores(List<Integer> categories, List<Integer> regions) {
        JsonArray stores = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("stores")) {
            JsonObject s = e.getAsJsonObject();
            if (overlaps(categories, s.getAsJsonArray("category_ids")) && overlaps(regions, s.getAsJsonArray("region_ids"))) {
                stores.add(storeJson(s));
            }
        }
        return stores;
    }

    /** A store as the app sees it: its secret QR code left out, its offer count added. */
    private JsonObject storeJson(JsonObject store) {
        JsonObject json = store.deepCopy();
        json.remove("code");
        json.remove("beacons");
        json.addProperty("offers_count", offers(Collections.singletonList(id(store)), null, null, null).size());
        return json;
    }

    private JsonArray offers(List<Integer> storeIds, Integer campaignId, String orderBy, final String sort) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : seed.getAsJsonArray("offers")) {
            JsonObject o = e.getAsJsonObject();
            if ((storeIds == null || storeIds.contains(o.get("store_id").getAsInt()))
                    && (campaignId == null || String.valueOf(campaignId).equals(str(o, "campaign_id")))) {
                list.add(offerJson(o));
            }
        }
        final String field = orderBy == null ? "id" : orderBy;
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                String x = String.valueOf(str(a, field)), y = String.valueOf(str(b, field));
                int c = field.equals("id") ? id(a) - id(b) : x.compareTo(y);
                return "desc".equals(sort) ? -c : c;
            }
        });
        return GSON.toJsonTree(list).getAsJsonArray();
    }

    private JsonObject offerJson(JsonObject offer) {
        JsonObject json = offer.deepCopy();
        json.addProperty("store", str(findOrNull("stores", offer.get("store_id").getAsInt()), "name"));
        return json;
    }

    private JsonObject campaignJson(JsonObject campaign) {
        JsonObject json = campaign.deepCopy();
        json.addProperty("offers_count", offers(null, id(campaign), null, null).size());
        return json;
    }

    private JsonObject voucherJson(JsonObject voucher) {
        JsonObject json = voucher.deepCopy();
        json.addProperty("store", str(findOrNull("stores", voucher.get("store_id").getAsInt()), "name"));
        json.addProperty("quantity", voucherQuantity.get(id(voucher)));
        return json;
    }

    /** A purchase at the store, proven by the store's QR code: points and challenge steps. */
    private JsonObject spend(Customer me, JsonObject store, JsonObject body) throws Failure {
        checkCode(store, body);
        me.points += store.get("points_per_purchase").getAsInt();
        event(me, "Purchase at " + str(store, "name"), null);
        JsonArray completed = new JsonArray();
        for (int i = 0; i < chainCount(); i++) {
            JsonArray chain = seed.getAsJsonArray("challenge_chains").get(i).getAsJsonArray();
            int done = me.chainSteps.containsKey(i) ? me.chainSteps.get(i) : 0;
            for (JsonElement c : chain) {
                JsonObject challenge = c.getAsJsonObject();
                if (done >= challenge.get("step_count").getAsInt()) {
                    continue;
                }
                // Only the chain's current challenge counts purchases, and only at its stores.
                if (challenge.getAsJsonArray("store_ids").contains(store.get("id"))) {
                    me.chainSteps.put(i, ++done);
                    if (done == challenge.get("step_count").getAsInt()) {
                        for (JsonElement v : challenge.getAsJsonArray("reward_voucher_ids")) {
                            JsonObject voucher = find("vouchers", v.getAsInt());
                            JsonObject reward = new JsonObject();
                            reward.addProperty("id", nextId++);
                            reward.addProperty("voucher_id", id(voucher));
                            for (String f : new String[]{"title", "summary", "description", "image"}) {
                                reward.add(f, voucher.get(f));
                            }
                            reward.add("goal_text", challenge.get("reward_text"));
                            reward.add("expires", voucher.get("enddate"));
                            me.rewards.add(reward);
                        }
                        event(me, "Challenge completed: " + str(challenge, "name"), null);
                        completed.add(challengeJson(me, challenge, done));
                    }
                }
                break;
            }
        }
        JsonObject answer = msg("Purchase registered");
        answer.add("challenges", completed);
        answer.addProperty("points", me.points);
        return answer;
    }

    private JsonObject useOffer(Customer me, JsonObject offer, JsonObject body) throws Failure {
        if (!offer.get("public").getAsBoolean() && me.username == null) {
            throw new Failure(403, "Log in to use this offer");
        }
        if (me.usedOffers.contains(id(offer))) {
            throw new Failure(422, "Offer already used");
        }
        checkCode(find("stores", offer.get("store_id").getAsInt()), body);
        me.usedOffers.add(id(offer));
        me.points += offer.get("points").getAsInt();
        event(me, "Offer used: " + str(offer, "title"), null);
        return msg("Offer used");
    }

    /** Buys a voucher with points, or uses a reward (reward_id) that gives it; answers a coupon. */
    private JsonObject useVoucher(Customer me, JsonObject voucher, JsonObject body) throws Failure {
        for (JsonElement f : voucher.getAsJsonArray("required_fields")) {
            String value = str(me.profile, f.getAsString());
            if (value == null || value.isEmpty()) {
                throw new Failure(422, "Please fill in your profile: " + f.getAsString());
            }
        }
        checkCode(find("stores", voucher.get("store_id").getAsInt()), body);
        String rewardId = str(body, "reward_id");
        if (rewardId != null) {
            JsonObject reward = null;
            for (JsonObject r : me.rewards) {
                reward = str(r, "id").equals(rewardId) && id(voucher) == r.get("voucher_id").getAsInt() ? r : reward;
            }
            if (reward == null) {
                throw new Failure(404, "Reward not found");
            }
            me.rewards.remove(reward);
        } else {
            Integer left = voucherQuantity.get(id(voucher));
            int price = voucher.get("price").getAsInt();
            if (left != null && left <= 0) {
                throw new Failure(422, "Sold out");
            }
            if (me.points < price) {
                throw new Failure(422, "Not enough points");
            }
            me.points -= price;
            if (left != null) {
                voucherQuantity.put(id(voucher), left - 1);
            }
        }
        JsonObject coupon = new JsonObject();
        coupon.addProperty("id", nextId++);
        coupon.add("title", voucher.get("title"));
        coupon.add("description", voucher.get("description"));
        coupon.addProperty("store", str(find("stores", voucher.get("store_id").getAsInt()), "name"));
        coupon.add("image", voucher.get("image"));
        coupon.addProperty("created_date", now());
        coupon.addProperty("used", true);
        me.coupons.add(coupon);
        event(me, "Voucher used: " + str(voucher, "title"), id(coupon));
        JsonObject answer = msg("Voucher used");
        answer.add("coupon", coupon);
        return answer;
    }

    /** A QR input must carry the store's code; other inputs ("none", "manual") need none. */
    private void checkCode(JsonObject store, JsonObject body) throws Failure {
        if ("qr".equals(str(body, "input")) && !str(store, "code").equals(str(body, "code"))) {
            throw new Failure(422, "Wrong store code");
        }
    }

    // ---- challenges ----------------------------------------------------------------------

    private int chainCount() {
        return seed.getAsJsonArray("challenge_chains").size();
    }

    private int chainOf(int challengeId) throws Failure {
        for (int i = 0; i < chainCount(); i++) {
            for (JsonElement c : seed.getAsJsonArray("challenge_chains").get(i).getAsJsonArray()) {
                if (id(c) == challengeId) {
                    return i;
                }
            }
        }
        throw new Failure(404, "Challenge not found");
    }

    private JsonArray chainJson(Customer me, int index) {
        int done = me.chainSteps.containsKey(index) ? me.chainSteps.get(index) : 0;
        JsonArray chain = new JsonArray();
        for (JsonElement c : seed.getAsJsonArray("challenge_chains").get(index).getAsJsonArray()) {
            chain.add(challengeJson(me, c.getAsJsonObject(), done));
        }
        return chain;
    }

    private JsonObject challengeJson(Customer me, JsonObject challenge, int done) {
        JsonObject json = new JsonObject();
        for (String f : new String[]{"id", "name", "description", "image", "color", "reward_text", "step_count"}) {
            json.add(f, challenge.get(f));
        }
        int steps = challenge.get("step_count").getAsInt();
        json.addProperty("current_step", Math.min(done, steps));
        json.addProperty("completed", done >= steps);
        json.addProperty("favorite", me.favChallenges.contains(id(challenge)));
        JsonArray group = new JsonArray();
        for (JsonElement v : challenge.getAsJsonArray("reward_voucher_ids")) {
            group.add(voucherJson(findOrNull("vouchers", v.getAsInt())));
        }
        JsonArray rewards = new JsonArray();
        rewards.add(group);
        json.add("rewards", rewards);
        return json;
    }

    /** Chains, filtered to favourites (of any challenge in the chain), ordered by name or by the fewest steps left. */
    private JsonArray chains(Customer me, String filter, String orderBy) {
        List<JsonArray> list = new ArrayList<>();
        final Map<JsonArray, Integer> left = new IdentityHashMap<>();
        for (int i = 0; i < chainCount(); i++) {
            JsonArray chain = chainJson(me, i);
            boolean favorite = false;
            int remaining = Integer.MAX_VALUE;
            for (JsonElement c : chain) {
                JsonObject o = c.getAsJsonObject();
                favorite |= o.get("favorite").getAsBoolean();
                if (!o.get("completed").getAsBoolean() && remaining == Integer.MAX_VALUE) {
                    remaining = o.get("step_count").getAsInt() - o.get("current_step").getAsInt();
                }
            }
            if (!"favorites".equals(filter) || favorite) {
                list.add(chain);
                left.put(chain, remaining);
            }
        }
        final boolean closest = "closest".equals(orderBy);
        Collections.sort(list, new Comparator<JsonArray>() {
            @Override
            public int compare(JsonArray a, JsonArray b) {
                return closest ? left.get(a).compareTo(left.get(b))
                        : str(a.get(0).getAsJsonObject(), "name").compareTo(str(b.get(0).getAsJsonObject(), "name"));
            }
        });
        return GSON.toJsonTree(list).getAsJsonArray();
    }

    /** The current challenge of every chain not yet completed. */
    private JsonArray progress(Customer me) {
        JsonArray progress = new JsonArray();
        for (int i = 0; i < chainCount(); i++) {
            int done = me.chainSteps.containsKey(i) ? me.chainSteps.get(i) : 0;
            int before = 0;
            for (JsonElement c : seed.getAsJsonArray("challenge_chains").get(i).getAsJsonArray()) {
                JsonObject challenge = c.getAsJsonObject();
                int steps = challenge.get("step_count").getAsInt();
                if (done < steps) {
                    JsonObject p = new JsonObject();
                    p.addProperty("challenge_id", id(challenge));
                    p.add("title", challenge.get("name"));
                    p.add("text", challenge.get("description"));
                    p.addProperty("steps_remaining", steps - done);
                    p.addProperty("total_steps", steps - before);
                    progress.add(p);
                    break;
                }
                before = steps;
            }
        }
        return progress;
    }

    // ---- helpers -------------------------------------------------------------------------

    private void event(Customer me, String title, Integer couponId) {
        JsonObject event = new JsonObject();
        event.addProperty("id", nextId++);
        event.addProperty("title", title);
        event.addProperty("created", now());
        event.addProperty("coupon_id", couponId);
        me.history.add(event);
    }

    private void favorite(Set<Integer> set, JsonObject body, String field, String kind, boolean add) throws Failure {
        if (body.has(field) && body.get(field).isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray(field)) {
                find(kind, e.getAsInt());
                if (add) {
                    set.add(e.getAsInt());
                } else {
                    set.remove(e.getAsInt());
                }
            }
        }
    }

    private JsonArray pick(String kind, Set<Integer> ids) {
        JsonArray list = new JsonArray();
        for (Integer i : ids) {
            JsonObject o = findOrNull(kind, i);
            list.add(kind.equals("stores") ? storeJson(o) : kind.equals("offers") ? offerJson(o) : voucherJson(o));
        }
        return list;
    }

    private JsonObject find(String kind, Integer id) throws Failure {
        JsonObject o = findOrNull(kind, id);
        if (o == null) {
            throw new Failure(404, "Not found: " + kind + " " + id);
        }
        return o;
    }

    private JsonObject findOrNull(String kind, Integer id) {
        for (JsonElement e : seed.getAsJsonArray(kind)) {
            if (id != null && id(e) == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static int id(JsonElement o) {
        return o.getAsJsonObject().get("id").getAsInt();
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean eq(String a, String b) {
        return a != null && a.equalsIgnoreCase(b);
    }

    private static List<Integer> ids(String commaList) {
        if (commaList == null || commaList.isEmpty()) {
            return null;
        }
        List<Integer> ids = new ArrayList<>();
        for (String s : commaList.split(",")) {
            ids.add(Integer.valueOf(s.trim()));
        }
        return ids;
    }

    private static boolean overlaps(List<Integer> wanted, JsonArray have) {
        if (wanted == null) {
            return true;
        }
        for (JsonElement e : have) {
            if (wanted.contains(e.getAsInt())) {
                return true;
            }
        }
        return false;
    }

    private static String[] concat(String[] a, String[] b) {
        List<String> all = new ArrayList<>();
        Collections.addAll(all, a);
        Collections.addAll(all, b);
        return all.toArray(new String[0]);
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "")) : 0,
                    i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "")) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String now() {
        return new SimpleDateFormat(DATE, Locale.ENGLISH).format(new Date());
    }

    private static JsonObject msg(String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("msg", msg);
        return json;
    }

    private static JsonObject with(String field, Object value) {
        JsonObject json = new JsonObject();
        json.add(field, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        return json;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
