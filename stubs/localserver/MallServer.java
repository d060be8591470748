package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


/**
 * Stand-in for the shopping centre's mobile API (v1), served over HTTPS on this machine: accounts
 * (register, login by e-mail or Facebook token, profile, preferences, newsletters, Stepin link,
 * GoLoyal v2 credentials, forgotten password), deal counters, content details and the data bundle
 * built from the centre's data set in src/main/bundle. State lives in memory, seeded from
 * stubs/localserver/data/accounts.json; the key comes from the keystore made at build time.
 */
public class MallServer {

    private static final String PREFIX = "/api/mobile/v1/";
    private static final String[] BUNDLE_LISTS = {"shops_list.json", "news_list.json", "good_deals_list.json",
            "catalogs_list.json"};
    private static final String[] PREFERENCE_KEYS = {"favorite_brands", "wishlist_shops", "wishlist_deals",
            "wishlist_catalogs"};
    private static final int STATUS_COMPLETE = 2;
    private static final int STATUS_CREATE = 99;

    /** One account of the centre's customers. */
    private static class Account {
        String id;
        String email;
        String password;
        String civility = "";
        String lastname;
        String firstname;
        String address;
        String postalCode;
        String city;
        String mobile;
        final Set<String> newsletters = new LinkedHashSet<>();
        final Map<String, String> preferences = new LinkedHashMap<>();
        String stepinEmail;
        int stepinSteps;
        String goloyalPassword;
        /** Made or completed through the app's account form (which asks for no names). */
        boolean completedInApp;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> facebookLinks = new HashMap<>();
    private final Map<String, String> pendingFacebook = new LinkedHashMap<>();
    private final Map<String, Integer> dealCounters = new HashMap<>();
    private final Map<String, Integer> passwordResets = new HashMap<>();
    private int nextUserId = 1000;

    public static HttpServer start(int port) throws Exception {
        HttpServer server = LocalServers.createHttps(port);
        MallServer mall = new MallServer();
        mall.seed();
        LocalServers.route(server, "/", mall::handle);
        server.start();
        return server;
    }

    private void seed() throws IOException {
        for (JsonElement e : LocalServers.readJson(LocalServers.dataFile("accounts.json")).getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            Account a = newAccount(p.get("email").getAsString());
            a.password = p.get("password").getAsString();
            a.goloyalPassword = p.get("goloyal_pwd").getAsString();
            applyProfile(a, p);
        }
    }

    private synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(PREFIX)) {
            LocalServers.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String[] seg = path.substring(PREFIX.length()).split("/");
        for (int i = 0; i < seg.length; i++) {
            seg[i] = LocalServers.decodePath(seg[i]);
        }
        if (seg[0].equals("getDataBundle")) {
            dataBundle(ex);
            return;
        }
        if (seg[0].equals("getContentInfo") && seg.length == 2) {
            contentInfo(ex, seg[1]);
            return;
        }
        if (!seg[0].equals("users") || seg.length < 3) {
            LocalServers.send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject p = param(ex);
        JsonObject content;
        switch (seg[1]) {
            case "login":
                content = seg.length == 5 ? login(seg[2], seg[3]) : status("BAD-REQUEST", "Missing login");
                break;
            case "register":
                content = register(p);
                break;
            case "forgotPassword":
                content = forgotPassword(seg[2]);
                break;
            case "incrementDealsCounter":
                content = seg.length == 5 ? incrementDeal(seg[2], seg[3]) : status("BAD-REQUEST", "Missing deal");
                break;
            default:
                content = withToken(seg[1], tokens.get(seg[2]), p);
                break;
        }
        JsonObject reply = new JsonObject();
        reply.add("content", content);
        reply.addProperty("request", seg[1]);
        LocalServers.sendJson(ex, 200, reply);
    }

    /** The JSON of the p query parameter; the login call URL-encodes it once more. */
    private static JsonObject param(HttpExchange ex) {
        String p = LocalServers.query(ex).get("p");
        if (p == null) {
            return new JsonObject();
        }
        if (p.startsWith("%7B")) {
            p = LocalServers.decodeQuery(p);
        }
        JsonElement json = new JsonParser().parse(p);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private JsonObject withToken(String call, String userId, JsonObject p) throws IOException {
        Account a = userId == null ? null : accounts.get(userId);
        if (a == null) {
            return status("BAD-TOKEN", "Unknown or expired token");
        }
        switch (call) {
            case "getInfos":
                JsonObject content = status("SUCCESS", "");
                content.add("user", userJson(a, p));
                return content;
            case "update":
                return update(a, p);
            case "updatePrefs":
                applyPreferences(a, p);
                return status("SUCCESS", "");
            case "updateCustomData":
                return updateCustomData(a, p);
            default:
                return status("NOT-IMPLEMENTED", "Unknown call " + call);
        }
    }

    private JsonObject login(String type, String auth) throws IOException {
        Account a;
        if (type.equals("default")) {
            String decoded;
            try {
                decoded = new String(Base64.getMimeDecoder().decode(auth), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return status("ERROR-LOGIN", "Unreadable credentials");
            }
            int sep = decoded.indexOf("|:|");
            a = sep < 0 ? null : findByEmail(decoded.substring(0, sep));
            if (a == null || a.password == null || !a.password.equals(decoded.substring(sep + 3))) {
                return status("INVALID-LOGIN-OR-PWD", "Wrong e-mail or password");
            }
        } else if (type.equals("fb")) {
            if (auth.trim().isEmpty()) {
                return status("INVALID-FB-TOKEN", "Empty Facebook token");
            }
            String email = facebookEmail(auth);
            a = facebookLinks.containsKey(auth) ? accounts.get(facebookLinks.get(auth)) : findByEmail(email);
            if (a == null) {
                pendingFacebook.put(auth, email);
                JsonObject content = status("NEED-TO-CREATE-ACCOUNT", "No account for this Facebook user");
                content.addProperty("token", auth);
                content.addProperty("creation_email", email);
                return content;
            }
            facebookLinks.put(auth, a.id);
        } else {
            return status("BAD-REQUEST", "Unknown login type " + type);
        }
        JsonObject content = status("LOGGED", "");
        content.addProperty("token", newToken(a));
        content.addProperty("user_id", a.id);
        content.addProperty("creation_email", a.email);
        return content;
    }

    /** The e-mail of the Facebook user a token belongs to (data/facebook_users.json), or "". */
    private static String facebookEmail(String fbToken) throws IOException {
        JsonElement user = LocalServers.readJson(LocalServers.dataFile("facebook_users.json")).getAsJsonObject()
                .get(fbToken);
        return user == null ? "" : user.getAsJsonObject().get("email").getAsString();
    }

    private JsonObject register(JsonObject p) {
        String email = str(p, "email");
        if (email == null || !email.contains("@")) {
            return status("MISSING-PHONE-OR-EMAIL", "An e-mail address is required");
        }
        if (findByEmail(email) != null) {
            return status("EMAIL-ALREADY-EXIST", "This e-mail address already has an account");
        }
        String mobile = str(p, "mobile");
        if (mobile != null && !mobile.matches("\\+?[0-9 .]{6,20}")) {
            return status("INCORRECT-MOBILE-FORMAT", "Invalid mobile number");
        }
        Account a = newAccount(email);
        // An account made after a Facebook login carries no password: the Facebook token that
        // asked for it (same e-mail, or one the Facebook data doesn't know) gets linked to it.
        if (p.has("password")) {
            a.password = p.get("password").getAsString();
        } else {
            Iterator<Map.Entry<String, String>> pending = pendingFacebook.entrySet().iterator();
            while (pending.hasNext()) {
                Map.Entry<String, String> fb = pending.next();
                if (fb.getValue().isEmpty() || fb.getValue().equalsIgnoreCase(email)) {
                    facebookLinks.put(fb.getKey(), a.id);
                    pending.remove();
                }
            }
        }
        applyProfile(a, p);
        a.completedInApp = true;
        JsonObject content = status("SUCCESS", "");
        content.addProperty("user_id", a.id);
        content.addProperty("token", newToken(a));
        return content;
    }

    private JsonObject update(Account a, JsonObject p) {
        String email = str(p, "email");
        if (email != null) {
            Account other = findByEmail(email);
            if (other != null && other != a) {
                return status("EMAIL-ALREADY-EXIST", "This e-mail address already has an account");
            }
            a.email = email;
        }
        if (p.has("password")) {
            String password = p.get("password").getAsString();
            if (password.isEmpty()) {
                return status("BAD-REQUEST", "Empty password");
            }
            a.password = password;
        }
        applyProfile(a, p);
        a.completedInApp = true;
        return status("SUCCESS", "");
    }

    private JsonObject updateCustomData(Account a, JsonObject p) throws IOException {
        if (!p.has("stepin_link") || !p.get("stepin_link").isJsonObject()) {
            return status("BAD-REQUEST", "Nothing to update");
        }
        JsonObject link = p.getAsJsonObject("stepin_link");
        String action = str(link, "action");
        if ("unlink".equals(action)) {
            a.stepinEmail = null;
            a.stepinSteps = 0;
        } else if ("link".equals(action) && str(link, "value") != null && str(link, "value").contains("@")) {
            // A new link earns the programme's welcome steps.
            if (!str(link, "value").equalsIgnoreCase(a.stepinEmail)) {
                a.stepinSteps = Integer.parseInt(LocalServers.readJson(LocalServers.dataFile("stepin.json"))
                        .getAsJsonObject().getAsJsonObject("conf").get("welcome_steps").getAsString());
            }
            a.stepinEmail = str(link, "value");
        } else {
            return status("BAD-REQUEST", "Invalid Stepin link");
        }
        return status("SUCCESS", "");
    }

    private JsonObject forgotPassword(String encodedEmail) {
        String email;
        try {
            email = new String(Base64.getUrlDecoder().decode(encodedEmail), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return status("BAD-REQUEST", "Unreadable e-mail");
        }
        Account a = findByEmail(email);
        if (a == null) {
            return status("BAD-REQUEST", "No account for this e-mail address");
        }
        passwordResets.merge(a.id, 1, Integer::sum);
        return status("SUCCESS", "A new password was sent to " + a.email);
    }

    private JsonObject incrementDeal(String token, String dealId) throws IOException {
        if (!token.equals("na") && !tokens.containsKey(token)) {
            return status("BAD-TOKEN", "Unknown or expired token");
        }
        if (findItem("good_deals_list.json", dealId) == null) {
            return status("BAD-REQUEST", "Unknown deal " + dealId);
        }
        int count = dealCounters.merge(dealId, 1, Integer::sum);
        return status("SUCCESS", String.valueOf(count));
    }

    /** The details of a shop, news, deal or catalog: its item, plus what the other lists link to it. */
    private void contentInfo(HttpExchange ex, String id) throws IOException {
        JsonObject node = null;
        String list = null;
        for (String name : BUNDLE_LISTS) {
            node = findItem(name, id);
            if (node != null) {
                list = name;
                break;
            }
        }
        if (node == null) {
            LocalServers.sendJson(ex, 404, new JsonArray());
            return;
        }
        JsonArray contents = new JsonArray();
        for (JsonElement item : node.getAsJsonArray("items")) {
            JsonObject detail = item.getAsJsonObject().deepCopy();
            if (list.equals("shops_list.json")) {
                detail.add("deals", linkedTo("good_deals_list.json", id));
                detail.add("catalogs", linkedTo("catalogs_list.json", id));
                detail.add("news", linkedTo("news_list.json", id));
            }
            contents.add(detail);
        }
        JsonObject result = new JsonObject();
        result.add("contents", contents);
        JsonArray results = new JsonArray();
        results.add(result);
        JsonObject wrapper = new JsonObject();
        wrapper.add("results", results);
        JsonArray reply = new JsonArray();
        reply.add(wrapper);
        LocalServers.sendJson(ex, 200, reply);
    }

    /** [{id}] of the entries of a list whose related_shops name the shop. */
    private static JsonArray linkedTo(String list, String shopId) throws IOException {
        JsonArray ids = new JsonArray();
        for (JsonElement e : results(list)) {
            JsonObject node = e.getAsJsonObject();
            if (relatedShops(node).contains(shopId)) {
                JsonObject ref = new JsonObject();
                ref.addProperty("id", node.get("id").getAsString());
                ids.add(ref);
            }
        }
        return ids;
    }

    private static Set<String> relatedShops(JsonObject node) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement item : node.getAsJsonArray("items")) {
            JsonElement related = item.getAsJsonObject().get("related_shops");
            if (related != null && related.isJsonArray()) {
                for (JsonElement r : related.getAsJsonArray()) {
                    ids.add(r.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        return ids;
    }

    /**
     * The bundle zip: every file of the data set, with the counters of center.json and the deal and
     * catalog counts of each shop computed from the lists.
     */
    private void dataBundle(HttpExchange ex) throws IOException {
        String mall = ex.getRequestHeaders().getFirst("X-KLEAPP-MALL");
        JsonObject center = LocalServers.readJson(LocalServers.bundleFile("center.json")).getAsJsonArray()
                .get(0).getAsJsonObject().getAsJsonArray("results").get(0).getAsJsonObject();
        if (mall != null && !mall.equals(center.get("id").getAsString())) {
            LocalServers.send(ex, 404, "text/plain", ("Unknown mall " + mall).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File[] files = LocalServers.bundleFile("").listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File f : files) {
                zip.putNextEntry(new ZipEntry(f.getName()));
                if (f.getName().equals("center.json")) {
                    zip.write(countedCenter().getBytes(StandardCharsets.UTF_8));
                } else if (f.getName().equals("shops_list.json")) {
                    zip.write(countedShops().getBytes(StandardCharsets.UTF_8));
                } else {
                    zip.write(Files.readAllBytes(f.toPath()));
                }
                zip.closeEntry();
            }
        }
        LocalServers.send(ex, 200, "application/zip", bytes.toByteArray());
    }

    private static String countedCenter() throws IOException {
        JsonElement file = LocalServers.readJson(LocalServers.bundleFile("center.json"));
        JsonObject counter = new JsonObject();
        counter.addProperty("news", String.valueOf(results("news_list.json").size()));
        counter.addProperty("deals", String.valueOf(results("good_deals_list.json").size()));
        counter.addProperty("catalogs", String.valueOf(results("catalogs_list.json").size()));
        counter.addProperty("shops", String.valueOf(results("shops_list.json").size()));
        JsonArray counters = new JsonArray();
        counters.add(counter);
        for (JsonElement c : file.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("results")) {
            for (JsonElement m : c.getAsJsonObject().getAsJsonArray("malls")) {
                m.getAsJsonObject().add("counters", counters);
            }
        }
        return file.toString();
    }

    private static String countedShops() throws IOException {
        JsonElement file = LocalServers.readJson(LocalServers.bundleFile("shops_list.json"));
        for (JsonElement s : file.getAsJsonArray().get(0).getAsJsonObject().getAsJsonArray("results")) {
            String id = s.getAsJsonObject().get("id").getAsString();
            for (JsonElement item : s.getAsJsonObject().getAsJsonArray("items")) {
                item.getAsJsonObject().addProperty("deals_count", String.valueOf(linkedTo("good_deals_list.json", id).size()));
                item.getAsJsonObject().addProperty("catalogs_count", String.valueOf(linkedTo("catalogs_list.json", id).size()));
            }
        }
        return file.toString();
    }

    private static JsonArray results(String list) throws IOException {
        return LocalServers.readJson(LocalServers.bundleFile(list)).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("results");
    }

    private static JsonObject findItem(String list, String id) throws IOException {
        for (JsonElement e : results(list)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject userJson(Account a, JsonObject p) throws IOException {
        JsonObject u = new JsonObject();
        u.addProperty("user_id", a.id);
        u.addProperty("login", a.email);
        u.addProperty("email", a.email);
        u.addProperty("civility_id", a.civility.isEmpty() ? 0 : Integer.parseInt(a.civility));
        u.addProperty("lastname", nz(a.lastname));
        u.addProperty("firstname", nz(a.firstname));
        u.addProperty("address", nz(a.address));
        u.addProperty("postal_code", nz(a.postalCode));
        u.addProperty("city", nz(a.city));
        u.addProperty("mobile", nz(a.mobile));
        JsonArray newsletters = new JsonArray();
        for (String id : a.newsletters) {
            JsonObject n = new JsonObject();
            n.addProperty("id", id);
            newsletters.add(n);
        }
        u.add("newsletters", newsletters);
        boolean complete = a.completedInApp || a.firstname != null && a.lastname != null;
        u.addProperty("mobile_account_status", complete ? STATUS_COMPLETE : STATUS_CREATE);
        JsonObject prefs = new JsonObject();
        for (String key : PREFERENCE_KEYS) {
            prefs.addProperty(key, a.preferences.get(key));
        }
        u.add("preferences", prefs);
        String ext = str(p, "extP0");
        JsonObject stepin = new JsonObject();
        if ("stepin".equals(ext)) {
            stepin.add("data", stepinData(a));
        }
        u.add("stepin", stepin);
        // The account's loyalty credentials come with every profile: an app that asks for its
        // Stepin part (extP0 "stepin") uses MyPlay as well.
        if (a.goloyalPassword != null) {
            JsonObject goloyal = new JsonObject();
            goloyal.addProperty("status", 1);
            goloyal.addProperty("message", "");
            JsonObject data = new JsonObject();
            data.addProperty("login", a.email);
            data.addProperty("pwd", a.goloyalPassword);
            goloyal.add("data", data);
            u.add("goloyal_v2", goloyal);
        }
        return u;
    }

    /** Stepin part: the programme's offer (data/stepin.json), and the linked Stepin user if any. */
    private static JsonObject stepinData(Account a) throws IOException {
        JsonObject data = LocalServers.readJson(LocalServers.dataFile("stepin.json")).getAsJsonObject();
        if (a.stepinEmail != null) {
            JsonObject user = new JsonObject();
            user.addProperty("email", a.stepinEmail);
            user.addProperty("steps", a.stepinSteps);
            data.add("user", user);
        }
        return data;
    }

    private Account newAccount(String email) {
        Account a = new Account();
        a.id = String.valueOf(nextUserId++);
        a.email = email;
        a.goloyalPassword = UUID.randomUUID().toString().substring(0, 12);
        for (String key : PREFERENCE_KEYS) {
            a.preferences.put(key, "");
        }
        accounts.put(a.id, a);
        return a;
    }

    /** The profile fields, newsletters and preferences present in a register or update request. */
    private static void applyProfile(Account a, JsonObject p) {
        if (p.has("civility")) {
            a.civility = p.get("civility").getAsString();
        }
        if (p.has("lastname")) {
            a.lastname = str(p, "lastname");
        }
        if (p.has("firstname")) {
            a.firstname = str(p, "firstname");
        }
        if (p.has("address")) {
            a.address = str(p, "address");
        }
        if (p.has("postal_code")) {
            a.postalCode = str(p, "postal_code");
        }
        if (p.has("city")) {
            a.city = str(p, "city");
        }
        if (p.has("mobile")) {
            a.mobile = str(p, "mobile");
        }
        if (p.has("newsletters")) {
            for (JsonElement e : p.getAsJsonArray("newsletters")) {
                JsonObject n = e.getAsJsonObject();
                String id = str(n, "id");
                if (id == null) {
                    continue;
                }
                if ("subscribe".equals(str(n, "action"))) {
                    a.newsletters.add(id);
                } else {
                    a.newsletters.remove(id);
                }
            }
        }
        if (p.has("preferences") && p.get("preferences").isJsonObject()) {
            applyPreferences(a, p.getAsJsonObject("preferences"));
        }
    }

    private static void applyPreferences(Account a, JsonObject prefs) {
        for (String key : PREFERENCE_KEYS) {
            if (prefs.has(key)) {
                a.preferences.put(key, prefs.get(key).getAsString());
            }
        }
    }

    private Account findByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private String newToken(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a.id);
        return token;
    }

    private static JsonObject status(String code, String message) {
        JsonObject content = new JsonObject();
        content.addProperty("code", code);
        content.addProperty("message", message);
        return content;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
