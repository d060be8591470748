/*
 * Shared base for the GoPlay Robolectric tests. Before each test it clears the static singletons
 * of GoPlay, GoLoyalCore and the Retrofit client by reflection, resets the error handler and
 * starts the local loyalty server; after each test the server is stopped. Subclasses open
 * GoPlayActivity with an intent built the way the app builds it, then poll with awaitTrue, which
 * idles the main looper where network answers are delivered, until a screen or a callback list
 * reaches the expected state. Other helpers read the visible texts of a view tree and collect API
 * callback results into lists.
 */
package se.melterel.goloyalcore.goplay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import fr.zenrevan.chorus.HostApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import localserver.LoyaltyServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.start.StartFragment;
import se.melterel.goloyalcore.models.CustomerInfo;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;

/**
 * The host's part for the GoPlay screen tests: fresh singletons and a fresh local loyalty server for
 * each test, GoPlay opened as the app opens it (init, then createIntent), and waits on the main looper.
 */
abstract class GoPlayHost {

    /**
     * Must match the port passed to LoyaltyServer.start, so GoPlay's config points at the server
     * started for each test.
     */
    static final String URL = "http://localhost:8083/";
    static final String USER = "anna@example.com";
    static final String PASSWORD = "secret";

    HttpServer server;
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Retrofit answers are routed to the main thread, so awaitTrue can deliver them by idling
        // the main looper.
        HostApp.retrofitOnMainThread();
        // Nulling the static instance fields makes each test build new singletons, so no init
        // state, session or cached Retrofit carries over from an earlier test.
        reset(GoPlay.class, "instance");
        reset(GoLoyalCore.class, "instance");
        reset(Class.forName("se.melterel.goloyalcore.rest.WebApiClient"), "mRetrofit");
        ErrorHandler.reset();
        server = loyaltyServer();
    }

    private static HttpServer loyaltyServer() throws Exception {
        return LoyaltyServer.start(8083);
    }

    @After
    public void stopServer() {
        // Still null if startServer threw before the server was assigned.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The server restarted on the same port with fresh state from a changed copy of its seed. */
    void restartServer(Consumer<JsonObject> change) throws Exception {
        // The seed is read from the directory in localserver.root, or from the working directory
        // when the property is unset.
        String seed = "stubs/localserver/data/loyalty.json", root = System.getProperty("localserver.root", ".");
        JsonObject json = new JsonParser().parse(new String(Files.readAllBytes(new File(root, seed).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        change.accept(json);
        // The edited seed goes under a new temp directory at the same relative path, so the server
        // finds it once the root property points there.
        File changed = Files.createTempDirectory("loyalty").toFile();
        File copy = new File(changed, seed);
        copy.getParentFile().mkdirs();
        Files.write(copy.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        server.stop(0);
        // The property names the copy only while the server starts and is restored in finally,
        // even if the start fails, so a later restart reads the original seed again.
        System.setProperty("localserver.root", changed.getPath());
        try {
            server = loyaltyServer();
        } finally {
            System.setProperty("localserver.root", root);
        }
    }

    static CustomerInfo customer(String email) {
        CustomerInfo info = new CustomerInfo();
        info.setFirstName("Anna");
        info.setLastName("Berg");
        info.setEmail(email);
        info.setMobile("0612345678");
        return info;
    }

    /** The intent that the app starts GoPlay with, after GoPlay.init. */
    Intent goPlayIntent(String user, String password) {
        // startServer clears the instance before every test, so the first call in each test always
        // runs init.
        if (!GoPlay.getInstance().isInited()) {
            GoPlay.getInstance().init(app, new Config("GoPlay", URL, LoyaltyServer.KEY));
        }
        // Only the email of the profile follows the user argument; names and mobile stay fixed.
        return GoPlay.getInstance().createIntent(app, customer(user), user, password);
    }

    /** GoPlay opened for the seed customer, on its start screen. */
    GoPlayActivity openStartScreen() throws Exception {
        // setup runs create, start, resume and visible; the theme load and login finish only as
        // awaitTrue idles the looper.
        final GoPlayActivity activity = Robolectric.buildActivity(GoPlayActivity.class, goPlayIntent(USER, PASSWORD)).setup().get();
        awaitTrue(() -> current(activity) instanceof StartFragment);
        return activity;
    }

    static Fragment current(GoPlayActivity activity) {
        // Null while no fragment has been added to the content container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** The texts shown in a view tree, laid out first so that lists bind their rows. */
    static List<String> texts(View root) {
        // Exact measure specs make RecyclerViews lay out and bind their rows; rows below 4000
        // pixels are not bound, so their texts are missed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden or gone view and its whole subtree are skipped, so the list holds only what is
        // on screen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static <T> ResponseCallback<T> callback(final List<T> result) {
        return new ResponseCallback<T>() {
            @Override
            public void onSuccess(T value) {
                result.add(value);
            }

            @Override
            public void onError(int code, String msg) {
                // Any server error fails the test where the callback runs, rather than leaving the
                // list empty until the timeout.
                throw new AssertionError(code + " " + msg);
            }
        };
    }

    /** Runs the main looper (Retrofit answers there) until the condition holds. */
    static void awaitTrue(Callable<Boolean> condition) throws Exception {
        // Ten seconds; the condition is checked before each idle, so one already true returns
        // without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads, such as the HTTP server's, time to answer
            // between idles.
            Thread.sleep(10);
        }
    }

    /**
     * Works on private fields; the field must be static, since it is set on a null target.
     */
    private static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
