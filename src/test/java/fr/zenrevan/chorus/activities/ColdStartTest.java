/*
 * Four Robolectric tests run the app's cold start against the local "mall" server and check where
 * it routes: to the opening screen with no stored user, to the home screen for a stored user, and
 * to an update prompt when the installed version is too old. A fourth test checks that recreating
 * the home screen does not open the pre-home screen again. coldStart acts as the device: it builds
 * MainActivity, then the splash it started, then runs the DataHandlerService it asked for. It
 * stores the splash in mSplash for the first test's final check. Each check polls by idling the
 * main looper and sleeping 50 ms, within a fixed number of rounds.
 */
package fr.zenrevan.chorus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.app.Fragment;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.starting.OpeningActivity;
import fr.zenrevan.chorus.activities.starting.SplashActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.fragments.HomeFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: the launcher, the splash, the data load and the routing on the login state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ColdStartTest {

    /**
     * Before each test the rule starts only the mall server. After the test it waits for the app's
     * serial AsyncTasks, idles the main looper, then stops the server, so a refresh still running
     * cannot deliver into the next test.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall");

    @Test
    public void coldStartWithNoStoredUserLoadsTheCentreThenOpensTheOpeningScreen() throws Exception {
        ActivityController<MainActivity> main = coldStart();
        // loaded from the seed zip, then refreshed from the mall server's bundle; once the load
        // has ended, other threads read the data (a transaction left open by it would hold them)
        for (int i = 0; i < 200 && SharedPreferencesStorage.getLastUpdate() == null; i++) {
            Thread.sleep(50);
        }
        // The loop above allows at most 200 rounds of 50 ms, about 10 s, so this fails if the load
        // has not recorded its update time by then.
        assertNotNull(SharedPreferencesStorage.getLastUpdate());
        ExecutorService reader = Executors.newSingleThreadExecutor();
        // get(5, SECONDS) throws a TimeoutException when the reader is blocked, so the test fails
        // instead of hanging. A null for shop 101 means the loaded data lacks it.
        assertNotNull(reader.submit(() -> DataHandler.getInstance().loadShopLight(101)).get(5, TimeUnit.SECONDS));
        reader.shutdown();

        Intent opening = null;
        // Up to 100 rounds of idling plus 50 ms, so a little over 5 s, for MainActivity to start
        // its next activity.
        for (int i = 0; i < 100 && opening == null; i++) {
            idleThenWait();
            opening = shadowOf(main.get()).getNextStartedActivity();
        }
        assertNotNull(opening);
        assertEquals(OpeningActivity.class.getName(), opening.getComponent().getClassName());
        // The splash must have finished itself by the time the routing happened.
        assertTrue(mSplash.get().isFinishing());
    }

    @Test
    public void coldStartWithAStoredUserWhoCanLogInShowsTheHomeScreen() throws Exception {
        // The stored address is returned so the session's user can be checked against it below.
        String mail = HostApp.rememberSeedAccount();

        ActivityController<MainActivity> main = coldStart();

        Fragment content = null;
        for (int i = 0; i < 100 && !(content instanceof HomeFragment); i++) {
            idleThenWait();
            content = main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        }
        assertTrue(content instanceof HomeFragment);
        assertNotNull(content.getView());
        assertEquals(mail, App.getApplication().getSessionManager().getUserStat().getMail());
        assertNotNull(App.getApplication().getSessionManager().getUserStat().getToken());
        // once logged in, the centre's pre-home teaser comes over the home screen
        IntentForResult preHome = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(PreHomeActivity.class.getName(), preHome.intent.getComponent().getClassName());
        assertEquals(PreHomeActivity.REQUEST_CODE, preHome.requestCode);
        // The pre-home image URL is the mall server's file as given by the loaded data.
        assertEquals("http://localhost:8084/files/prehome.png", preHome.intent.getStringExtra(PreHomeActivity.INTERSTITIAL_URL_KEY));
    }

    @Test
    public void coldStartOfAVersionBelowTheDataMinimumStopsAtTheUpdatePrompt() throws Exception {
        // the installed version (the host's) is below technical.json's android_version_min
        Application app = RuntimeEnvironment.getApplication();
        // The version code is lowered before coldStart, so the version check made during the start
        // already sees 0.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;

        ActivityController<MainActivity> main = coldStart();

        AlertDialog prompt = null;
        for (int i = 0; i < 100 && prompt == null; i++) {
            idleThenWait();
            prompt = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(prompt);
        assertEquals(app.getString(R.string.update_needed), shadowOf(prompt).getMessage().toString());
        // Nothing started after the prompt: the start stops there.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void homeScreenRecreatedDoesNotOpenThePreHomeAgain() throws Exception {
        ActivityController<MainActivity> main = HostApp.loggedInHome();
        // recreate runs the full teardown and setup of a new MainActivity instance, as on a
        // configuration change.
        main.recreate();
        assertTrue(HostApp.idleUntil(() -> main.get().getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof HomeFragment));
        // No activity is queued as started after the recreate, so the pre-home was not requested
        // again.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    /**
     * This field is set by each coldStart call and read only by the first test.
     */
    private ActivityController<SplashActivity> mSplash;

    /** Launches MainActivity and, as the host, the splash it starts and the data load it asks for. */
    private ActivityController<MainActivity> coldStart() {
        // setup takes the activity through create, start and resume, so MainActivity has already
        // queued the splash when this returns.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        Intent splashIntent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splashIntent.getComponent().getClassName());
        mSplash = Robolectric.buildActivity(SplashActivity.class, splashIntent).setup();

        Intent load;
        do {
            // Other started services are skipped. If the queue empties first, load is null and the
            // assertion below fails.
            load = shadowOf(main.get().getApplication()).getNextStartedService();
        } while (load != null && !DataHandlerService.class.getName().equals(load.getComponent().getClassName()));
        assertNotNull(load);
        // as on a device, the load runs on the service's own thread
        Robolectric.buildService(DataHandlerService.class, load).create().startCommand(0, 1);
        return main;
    }

    private static void idleThenWait() throws InterruptedException {
        // The looper runs every task already posted, then the sleep leaves time for background
        // threads before the caller checks again.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}
