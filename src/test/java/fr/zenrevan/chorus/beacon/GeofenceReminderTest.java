/*
 * Drives a geofence entry through the beacon host under Robolectric. It waits until the locally
 * saved plan holds exactly one geofence and the beacon manager has a request type set, then calls
 * onConnected so the entry PendingIntent is registered. It then replays that intent into
 * GeofenceIntentService. With the Bluetooth adapter disabled, the first entry must post a
 * notification showing geofence_msg whose tap opens MainActivity, and a second entry must post
 * nothing. In the second test the adapter is never touched, and an entry must post nothing.
 */
package fr.zenrevan.chorus.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.services.GeofenceIntentService;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconPlan;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The geofence reminder: the plan's geofences go to Google Play services (the host), whose entry
 * intent reaches the service named by the manifest's meta-data; with Bluetooth off it prompts,
 * once a day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconHostApp.WithPlatform.class)
public class GeofenceReminderTest {

    @After
    public void endProcess() {
        // Runs after every test, whether it passed or failed, so each test starts from a fresh
        // beacon host process.
        BeaconHostApp.endProcess();
    }

    /**
     * JUnit builds a new instance for each test method, so these fields are read again for each
     * run's application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void enteringTheCentreWithBluetoothOffPromptsToSwitchItOnOnceADay() throws Exception {
        // the plan is saved first; the geofence request follows once its regions are monitored
        assertTrue(BeaconHostApp.runBeacons(300, () -> planGeofences() == 1
                && ReflectionHelpers.getField(App.getBeaconManager(), "mRequestType") != null));
        // Play services connect: the geofences are handed over with the app's entry intent
        App.getBeaconManager().onConnected(null);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the assertion
        // proves that onConnected registered one for this service with request code 0.
        PendingIntent entry = PendingIntent.getService(app, 0, new Intent(app, GeofenceIntentService.class), PendingIntent.FLAG_NO_CREATE);
        assertNotNull(entry);

        // Bluetooth is switched off before the entry, because the prompt depends on the adapter
        // being disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        enter(entry);
        // get(0) throws if the entry posted nothing, so a missing prompt fails the test here.
        Notification prompt = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.geofence_msg), shadowOf(prompt).getContentText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(prompt.contentIntent).getSavedIntent().getComponent().getClassName());

        // Clearing the notifications first means the emptiness check below can only see what the
        // second entry posts, which the once-a-day rule must suppress.
        notifications.cancelAll();
        enter(entry);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void enteringTheCentreWithBluetoothOnPromptsNothing() {
        // Flag 0 creates the PendingIntent if needed, so this test runs without Play services
        // connecting.
        enter(PendingIntent.getService(app, 0, new Intent(app, GeofenceIntentService.class), 0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    private static void enter(PendingIntent entry) {
        // create() and then handleIntent() run the service's work on the test thread, so any
        // notification already exists when this returns.
        Robolectric.buildIntentService(GeofenceIntentService.class, shadowOf(entry).getSavedIntent()).create().handleIntent();
    }

    private int planGeofences() {
        // A missing plan, a null geofence list or any exception all count as 0. The polling in
        // runBeacons then keeps waiting instead of failing while the plan is still being saved.
        try {
            RSiBeaconPlan plan = RSiBeaconPlan.getFromLocalDefault(app);
            return plan == null || plan.getGeofences() == null ? 0 : plan.getGeofences().size();
        } catch (Exception e) {
            return 0;
        }
    }
}
