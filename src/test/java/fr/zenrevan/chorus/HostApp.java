package fr.zenrevan.chorus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.UncachedSpiceService;
import com.squareup.otto.Bus;

import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.starting.SplashActivity;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.map.MapService;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.net.CachedSpiceService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The real App under Robolectric, with the host's part done first: the manifest's content providers
 * start, the services that the app binds answer with their own binders (Actions binds as App
 * starts), and Retrofit answers on the main thread as on a device. Tests use it with
 * {@code @Config(application = HostApp.class)}.
 */
public class HostApp extends App {

    @Override
    public void onCreate() {
        retrofitOnMainThread();
        forgetPreviousApp();
        installProviders(this);
        answerBindings(this, UncachedSpiceService.class);
        super.onCreate();
        answerBindings(this, CachedSpiceService.class, MapService.class);
    }

    /** On a device Retrofit answers on the main thread; it picks that platform when java.vm.name is Dalvik. */
    public static void retrofitOnMainThread() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, HostApp.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    private static final String[][] SINGLETONS = {
            {"fr.zenrevan.chorus.util.TopbarMenuManager", "sInstance"},
            {"fr.zenrevan.chorus.firebase.FirebaseHelper", "uniqInstance"},
            {"fr.zenrevan.chorus.goloyalV2.GoloyalV2Helper", "uniqInstance"},
            {"se.melterel.goloyalcore.goplay.GoPlay", "instance"},
            {"se.melterel.goloyalcore.GoLoyalCore", "instance"},
            {"se.melterel.goloyalcore.rest.WebApiClient", "mRetrofit"}};

    /**
     * A new process gets nothing of the previous app's: its AsyncTasks finish and what they post for
     * the old app's main thread is dropped, its screens are off the app-wide bus, the app's
     * singletons (menu manager, Firebase and loyalty helpers, the loyalty library) start empty.
     */
    public static void forgetPreviousApp() {
        try {
            // the previous app's screens leave the app-wide bus
            for (String map : new String[] {"handlersByType", "producersByType"}) {
                Field subscribers = Bus.class.getDeclaredField(map);
                subscribers.setAccessible(true);
                ((Map<?, ?>) subscribers.get(BusProvider.getInstance())).clear();
            }
            // and the singletons that the app makes once start empty
            for (String[] singleton : SINGLETONS) {
                Field instance = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
                instance.setAccessible(true);
                instance.set(null, null);
            }
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int i = 0; i < 200 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
                Thread.sleep(50);
            }
            Field handler = AsyncTask.class.getDeclaredField("sHandler");
            handler.setAccessible(true);
            if (handler.get(null) != null) {
                ((Handler) handler.get(null)).removeCallbacksAndMessages(null);
            }
        } catch (InterruptedException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * As on a device, a new process installs the manifest's content providers before the app starts
     * (FirebaseInitProvider makes the default FirebaseApp).
     */
    public static void installProviders(Application app) {
        FirebaseApp.clearInstancesForTest();
        try {
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SafeVarargs
    public static void answerBindings(Application app, Class<? extends Service>... services) {
        for (Class<? extends Service> service : services) {
            Intent intent = new Intent(app, service);
            IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
        }
    }

    /** Runs the main looper and waits for the app's background work until done holds (5 s at most). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Launches MainActivity and, as the host, the splash it starts and the data load it asks for. */
    public static ActivityController<MainActivity> coldStart() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startedActivity(main.get(), SplashActivity.class);
        Intent load;
        do {
            load = shadowOf(main.get().getApplication()).getNextStartedService();
        } while (load != null && !DataHandlerService.class.getName().equals(load.getComponent().getClassName()));
        Robolectric.buildIntentService(DataHandlerService.class, load).create().handleIntent();
        return main;
    }

    /** As the host, builds the next activity of this class that from starts (null if none within 5 s). */
    public static <T extends Activity> ActivityController<T> startedActivity(Activity from, Class<T> type)
            throws InterruptedException {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0] == null ? null : Robolectric.buildActivity(type, found[0]).setup();
    }

    /** Stores a user as a previous e-mail login leaves it: the next start logs it in. */
    public static void rememberLogin(String mail, String password) {
        User stored = new User();
        stored.setMail(mail);
        stored.setPassword(password);
        stored.setTypeMailPassword();
        stored.setReadyForAutoLogin(true);
        RuntimeEnvironment.getApplication().getSharedPreferences("AccountManagerStorage", Context.MODE_PRIVATE)
                .edit().putString("AccountManagerSTATE", new Gson().toJson(stored)).commit();
    }

    /** Stores the mall server's seed account as a previous login leaves it (the next start logs it in); its e-mail. */
    public static String rememberSeedAccount() throws Exception {
        JsonObject account = new JsonParser().parse(new String(Files.readAllBytes(
                new File("stubs/localserver/data/accounts.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonArray().get(0).getAsJsonObject();
        rememberLogin(account.get("email").getAsString(), account.get("password").getAsString());
        return account.get("email").getAsString();
    }

    /** A cold start with the seed account remembered: the app logs in and shows its home screen. */
    public static ActivityController<MainActivity> startAtHome() throws Exception {
        rememberSeedAccount();
        return coldStartLoggedIn();
    }

    /** A cold start with a remembered login: the app logs in and shows its home screen. */
    public static ActivityController<MainActivity> coldStartLoggedIn() throws Exception {
        ActivityController<MainActivity> main = coldStart();
        if (!idleUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment
                && getApplication().getSessionManager().getUserStat().getToken() != null)) {
            throw new IllegalStateException("The home screen did not show");
        }
        return main;
    }

    /**
     * startAtHome, until the home screen shows its blocks; the screens started on the way (the
     * centre's pre-home) are left: the tests start there.
     */
    public static ActivityController<MainActivity> loggedInHome() throws Exception {
        ActivityController<MainActivity> main = startAtHome();
        if (!idleUntil(() -> ((ViewGroup) main.get().findViewById(R.id.container_n)).getChildCount() > 0)) {
            throw new AssertionError("no home screen");
        }
        while (shadowOf(main.get()).getNextStartedActivity() != null) {
            continue;
        }
        return main;
    }

    /** A tap on the drawer entry with this view id, until the screen it opens shows; its view. */
    public static View openFromDrawer(MainActivity main, int entryId, Class<?> screen) throws InterruptedException {
        main.findViewById(entryId).performClick();
        if (!idleUntil(() -> screen.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.container)))) {
            throw new AssertionError(screen.getSimpleName() + " not shown");
        }
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    /** The view shows whole inside its window, with a height. */
    public static boolean shownWhole(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= view.getRootView().getHeight();
    }

    /** The body of a GET to the mall API that the app uses (path after /api/mobile/v1/), as a test reads what the server holds. */
    public static JsonObject mallGet(String path) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url("https://" + fr.zenrevan.chorus.util.ParamsUtils.getInstance().getParamAsString(
                        fr.zenrevan.chorus.util.ParamsUtils.KLParams.PARAM_ApiUrlV2) + "/api/mobile/v1/" + path).build();
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(request).execute()) {
            return new JsonParser().parse(response.body().string()).getAsJsonObject();
        }
    }
}
