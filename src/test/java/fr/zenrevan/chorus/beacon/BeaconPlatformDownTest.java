/*
 * Runs under the plain BeaconHostApp, with the platform server down and location not granted. The
 * test waits until a plan has been stored and then lets 31 more rounds pass. It then checks that
 * the plan listens to nothing, that no region is monitored, that the diagnostic echo reports no
 * region and that no notification was posted.
 */
package fr.zenrevan.chorus.beacon;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import fr.zenrevan.ibeacon.platform.diagnostic.RSiBeaconDiagnosticControler;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconPlan;
import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;

import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The campaign platform when its server cannot be reached: a blank plan, nothing listened to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconHostApp.class)
public class BeaconPlatformDownTest {

    @After
    public void endProcess() {
        BeaconHostApp.endProcess();
    }

    @Test
    public void withoutThePlanNoRegionIsListenedAndTheCampaignsBeaconNotifiesNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Diagnostics are switched on so that the echo below includes the region report.
        RSiBeaconManager.setDiagnosticEnabled(true);

        assertTrue(BeaconHostApp.runBeacons(300, () -> stored(app) != null));
        int[] steps = {0};
        // The counter sits in an array so the lambda can increment it; the condition first holds
        // on round 31, which is about 9.3 s of looper time (31 × 300 ms).
        BeaconHostApp.runBeacons(300, () -> ++steps[0] > 30);

        assertTrue(stored(app).getListen() == null);
        assertTrue(BeaconManager.getInstanceForApplication(app).getMonitoredRegions().isEmpty());
        assertTrue(RSiBeaconDiagnosticControler.getFromLocalDefault(app).echo().contains("<Aucune région écoutée !>"));
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /**
     * Returns null while no plan can be read, which lets it serve as the wait condition above.
     */
    private static RSiBeaconPlan stored(Context app) {
        try {
            return RSiBeaconPlan.getFromLocalDefault(app);
        } catch (Exception e) {
            return null;
        }
    }
}
