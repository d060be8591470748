/*
 * Two Robolectric tests check the loyalty link for the seed user, with the rule below naming a
 * mall server and a loyalty server. The first clicks the drawer's entry, then checks the started
 * GoPlayActivity's credential extras and its first fragment. The second never reads the app's
 * screens: it polls the loyalty server's own HTTP API, logging in and then fetching the profile,
 * until the stored last name matches. `call` sends one JSON request, and `str` reads a string
 * field that may be missing.
 */
package fr.zenrevan.chorus.goloyalV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import localserver.LoyaltyServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import se.melterel.goloyalcore.goplay.GoPlayActivity;
import se.melterel.goloyalcore.goplay.start.StartFragment;

/** MyPlay: the loyalty programme opened from the app for its logged user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MyPlayTest {

    /**
     * Both tests depend on the servers named here. The loyalty one is the server the HTTP helpers
     * below send their requests to.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "loyalty");

    @Test
    public void theDrawersMyPlayEntryOpensGoPlayLoggedInWithTheUsersLoyaltyCredentials() throws Exception {
        ActivityController<MainActivity> main = HostApp.startAtHome();
        main.get().findViewById(R.id.text_view_my_play).performClick();

        // The click only records the start request, so this builds the GoPlayActivity that `main`
        // asked for. The assertNotNull fails the test if the click launched nothing.
        ActivityController<GoPlayActivity> goPlay = HostApp.startedActivity(main.get(), GoPlayActivity.class);
        assertNotNull(goPlay);
        // the mall server's goloyal_v2 credentials for the user
        assertEquals("anna@example.com", goPlay.getIntent().getStringExtra("arg_user_name"));
        assertEquals("secret", goPlay.getIntent().getStringExtra("arg_password"));
        // The start fragment does not show at once, so this polls the fragment in content_main
        // rather than checking it a single time.
        assertTrue(HostApp.idleUntil(() -> goPlay.get().getSupportFragmentManager()
                .findFragmentById(se.melterel.goloyalcore.R.id.content_main) instanceof StartFragment));
    }

    @Test
    public void afterLoginTheLoyaltyProfileTakesTheUsersProfile() throws Exception {
        HostApp.startAtHome();
        // A lambda can only capture effectively final locals, so this one-element array lets the
        // polling lambda hand out the last profile it fetched.
        JsonObject[] profile = new JsonObject[1];
        // Each poll logs in again and fetches a fresh profile. The loop ends once the server's
        // last name is the one the test expects, and then `profile[0]` holds that matching
        // snapshot.
        assertTrue(HostApp.idleUntil(() -> "Martin".equals(str((profile[0] = loyaltyProfile()), "lastname"))));
        // City and zip code come from the same snapshot that matched the last name, not from a new
        // request.
        assertEquals("Villeneuve", str(profile[0], "city"));
        assertEquals("75000", str(profile[0], "zipcode"));
    }

    /**
     * Returns null when the key is absent or holds JSON null, so the poll's equals check reads
     * false instead of throwing while the field is still unset.
     */
    private static String str(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    /** What the loyalty server holds for the seed customer (its API, logged in as the customer). */
    private static JsonObject loyaltyProfile() {
        // All checked exceptions are wrapped, so this method can run inside the polling lambda
        // without declaring any; a failed request comes out as an IllegalStateException.
        try {
            String key = LoyaltyServer.KEY;
            // The server key goes in the login body and again in the profile query string. The
            // login response must carry a session_id, which the second request sends as a header.
            JsonObject login = call("POST", "login", null,
                    "{\"username\":\"anna@example.com\",\"password\":\"secret\",\"key\":\"" + key + "\"}");
            return call("GET", "me/profile?key=" + key, login.get("session_id").getAsString(), null)
                    .getAsJsonObject("customer");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject call(String method, String path, String session, String body) throws Exception {
        // Every request goes to the fixed base address localhost:8083 with the given path
        // appended.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8083/" + path).openConnection();
        c.setRequestMethod(method);
        // The login request has no session yet, so the header is only set when a session is given.
        if (session != null) {
            c.setRequestProperty("Session-Id", session);
        }
        // setDoOutput must be called before getOutputStream. The profile request has no body, so
        // it stays a plain GET.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // For an HTTP error status, getInputStream throws an IOException, and loyaltyProfile wraps
        // it.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            // The body must be a JSON object, otherwise getAsJsonObject throws.
            return JsonParser.parseString(bytes.toString("UTF-8")).getAsJsonObject();
        }
    }
}
