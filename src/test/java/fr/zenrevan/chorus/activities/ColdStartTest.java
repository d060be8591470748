package fr.zenrevan.chorus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.octo.android.robospice.UncachedSpiceService;

import com.sun.net.httpserver.HttpServer;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.activities.starting.OpeningActivity;
import fr.zenrevan.chorus.activities.starting.SplashActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.map.MapService;
import fr.zenrevan.chorus.net.CachedSpiceService;

import localserver.MallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The start: the launcher, the splash, the data load and the routing on the login state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ColdStartTest.HostApp.class)
public class ColdStartTest {

    private HttpServer mall;

    /**
     * The real App; as the host, it first has the services that the app binds answer with their
     * own binders (the loyalty of Actions binds as App starts).
     */
    public static class HostApp extends App {
        @Override
        public void onCreate() {
            answerBindings(this, UncachedSpiceService.class);
            super.onCreate();
            answerBindings(this, CachedSpiceService.class, MapService.class);
        }
    }

    @SafeVarargs
    static void answerBindings(Application app, Class<? extends Service>... services) {
        for (Class<? extends Service> service : services) {
            Intent intent = new Intent(app, service);
            IBinder binder = Robolectric.buildService(service, intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
        }
    }

    @Before
    public void startServer() throws Exception {
        mall = MallServer.start(8443);
    }

    @After
    public void stopServer() {
        mall.stop(0);
    }

    @Test
    public void coldStartWithNoStoredUserLoadsTheCentreThenOpensTheOpeningScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadowMain = shadowOf(main.get());

        Intent splashIntent = shadowMain.getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();

        // The host runs the data load that MainActivity started.
        Intent load;
        do {
            load = shadowOf(main.get().getApplication()).getNextStartedService();
        } while (load != null && !DataHandlerService.class.getName().equals(load.getComponent().getClassName()));
        assertNotNull(load);
        Robolectric.buildIntentService(DataHandlerService.class, load).create().handleIntent();

        assertNotNull(DataHandler.getInstance().loadShopLight(101));
        // then refreshed from the mall server's bundle
        assertNotNull(SharedPreferencesStorage.getLastUpdate());

        ShadowActivity.IntentForResult opening = null;
        for (int i = 0; i < 100 && opening == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            opening = shadowMain.getNextStartedActivityForResult();
            if (opening == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(opening);
        assertEquals(OpeningActivity.class.getName(), opening.intent.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}
