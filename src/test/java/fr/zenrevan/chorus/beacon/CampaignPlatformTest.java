package fr.zenrevan.chorus.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.ibeacon.platform.diagnostic.DiagnosticActivity;
import fr.zenrevan.ibeacon.platform.extension.RSiBeaconFileSystemSharedArea;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconCampaignTodo;
import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;

import java.util.List;

import localserver.BeaconPlatformServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The beacon campaign platform (V1): the plan from the beacon server, the campaign's beacon seen,
 * its filter and todo run in Rhino, the shared area's code notifies; and the diagnostic screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconHostApp.WithPlatform.class)
public class CampaignPlatformTest {

    /**
     * The region UUID that the diagnostic screen is expected to list under Monitoring.
     */
    private static final String REGION = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void endProcess() {
        BeaconHostApp.endProcess();
    }

    @Test
    public void theCampaignsBeaconInRangeNotifiesItsMessageAndTheServerHearsOfIt() throws Exception {
        // The wait covers both the local notification and the server reports, because the two
        // Notify requests may arrive after the notification.
        assertTrue(BeaconHostApp.runBeacons(300, () -> !shadowOf(notifications).getAllNotifications().isEmpty()
                && BeaconPlatformServer.received("Notify").size() >= 2));

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle().toString());
        assertEquals("Bienvenue au Centre des Tilleuls !", shadowOf(notification).getContentText().toString());
        // The notification's pending intent opens MainActivity with a deep link of type home.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        open.setExtrasClassLoader(DeepLink.class.getClassLoader());
        assertEquals(DeepLink.TYPE_HOME, ((DeepLink) open.getParcelableExtra("deeplink_internal")).getType());

        // The plan is loaded from the server exactly once.
        assertEquals(1, BeaconPlatformServer.received("Load").size());
        // An Echo request with act "in" shows that entry into the beacon's range was reported.
        assertTrue(has(BeaconPlatformServer.received("Echo"), "act", "in"));
        // the todo's notifyServerWithMeta for campaign 1, then the notification's own report
        List<JsonObject> notify = BeaconPlatformServer.received("Notify");
        assertTrue(has(notify, "c", "1"));
        // At least one Notify request carries kle_p in its m field.
        assertTrue(notify.stream().anyMatch(n -> n.get("m").getAsString().contains("kle_p")));
    }

    @Test
    public void theDiagnosticScreenFollowsTheListenedRegionAndTheCampaignWhenEnabled() throws Exception {
        // Diagnostics must be enabled before the screen is built, or it shows the disabled message
        // instead.
        RSiBeaconManager.setDiagnosticEnabled(true);
        TextView text = diagnosticText();

        // Waits until the diagnostic text mentions the campaign's message, then checks the region
        // and beacon sections in the same text.
        assertTrue(BeaconHostApp.runBeacons(300, () -> text.getText().toString().contains("Bienvenue")));
        assertTrue(text.getText().toString().contains("Monitoring :\n  id1: " + REGION));
        assertTrue(text.getText().toString().contains("Beacons in range"));
    }

    @Test
    public void theDiagnosticScreenSaysSoWhenDisabled() throws Exception {
        // With diagnostics left off, the text ends with the disabled message.
        assertTrue(diagnosticText().getText().toString().endsWith("Diagnostic désactivé !"));
    }

    @Test
    public void aSharedAreaUpdateIsReadBackByItsKey() throws Exception {
        RSiBeaconFileSystemSharedArea area = new RSiBeaconFileSystemSharedArea(app);
        JsonObject update = new JsonObject();
        update.addProperty("visits", 3);
        assertTrue(area.RSiBeacon_sharedAreaUpdate(update));
        // The stored value is read back as a JsonElement, so the number keeps its JSON form.
        assertEquals(3, ((JsonElement) area.RSiBeacon_sharedAreaReadValue("visits")).getAsInt());
    }

    @Test
    public void aTodoWithoutMetaLoadsAgainFromItsSavedForm() throws Exception {
        JsonObject todo = new JsonObject();
        todo.addProperty("i", 102);
        todo.addProperty("f", "true");
        RSiBeaconCampaignTodo again = RSiBeaconCampaignTodo.fromJson(RSiBeaconCampaignTodo.fromJson(todo).toJson());
        assertEquals("true", again.getFilter());
        assertNull(again.getMeta());
    }

    /**
     * Builds the diagnostic screen and returns the first TextView found in its window.
     */
    private TextView diagnosticText() {
        DiagnosticActivity screen = Robolectric.buildActivity(DiagnosticActivity.class).setup().get();
        return findText(screen.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order; returns the view itself if it is a TextView, and null
     * when the tree holds none.
     */
    private static TextView findText(android.view.View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * True when any request has the key and its string value equals the given value.
     */
    private static boolean has(List<JsonObject> requests, String key, String value) {
        return requests.stream().anyMatch(r -> r.has(key) && r.get(key).getAsString().equals(value));
    }
}
