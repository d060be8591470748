/*
 * Checks the AFAPARK parking feature under BeaconHostApp.Located, where location is granted so the
 * manager runs. The first test plays the beacon trace until a notification appears. It then checks
 * that the notification and BeaconMillenaireManager both hold place B-104 on level 2, picks that
 * place in ParkingActivity's list and reads it back from the result intent. The second test stores
 * a place, then backdates its expiry date in the shared area to see it forgotten. endProcess
 * resets the process after each test.
 */
package fr.zenrevan.chorus.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.ParkingActivity;
import fr.zenrevan.chorus.beacon.afapark.BeaconMillenaireManager;
import fr.zenrevan.chorus.model.ParkingPlace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** AFAPARK (beacons V2): config.json's scripts find the car's parking place from the beacons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BeaconHostApp.Located.class)
public class AfaparkParkingTest {

    @After
    public void endProcess() {
        BeaconHostApp.endProcess();
    }

    /**
     * These fields are initialised when the test instance is built, after Robolectric has created
     * the application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theNearestPlaceBeaconIsNotifiedAsTheParkingPlaceAndListedOnTheParkingScreen() throws Exception {
        ActivityController<ParkingActivity> parking = Robolectric.buildActivity(ParkingActivity.class).setup();

        // Each round moves the main looper's clock on by 300 ms, for at most 200 rounds, and stops
        // as soon as any notification has been posted.
        assertTrue(BeaconHostApp.runBeacons(300, () -> !shadowOf(notifications).getAllNotifications().isEmpty()));

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.parking_notification_titre), shadowOf(notification).getContentTitle().toString());
        // The notification's message is the string resource formatted with the place id.
        assertEquals(app.getString(R.string.parking_notification_message, "B-104"), shadowOf(notification).getContentText().toString());
        ParkingPlace place = BeaconMillenaireManager.getParkingPlace();
        assertEquals("B-104", place.id);
        assertEquals("2", place.level);

        // the parking screen lists the places of the shared mapping and hands the chosen one back
        ListView list = parking.get().findViewById(R.id.list);
        // Four places are listed, and they come from the same mapping the beacon scripts use.
        assertEquals(4, list.getAdapter().getCount());
        int row = 0;
        // Looks for the row holding B-104 instead of assuming where it sits in the list.
        while (!"B-104".equals(((ParkingPlace) list.getAdapter().getItem(row)).id)) {
            row++;
        }
        // The row index is passed both as the position and as the id.
        list.performItemClick(null, row, row);
        assertEquals(Activity.RESULT_OK, shadowOf(parking.get()).getResultCode());
        Intent chosen = shadowOf(parking.get()).getResultIntent();
        // The class loader must be set before ParkingPlace can be unparcelled from the intent's
        // extras.
        chosen.setExtrasClassLoader(ParkingPlace.class.getClassLoader());
        assertEquals("B-104", ((ParkingPlace) chosen.getParcelableExtra("place")).id);
    }

    @Test
    public void anExpiredParkingPlaceIsForgotten() throws Exception {
        BeaconMillenaireManager.setParkingPlace(new ParkingPlace("A-012", "1"));
        assertEquals("A-012", BeaconMillenaireManager.getParkingPlace().id);

        fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2DatasourceDefault.getInstance()
                .RSiBeacon_sharedAreaWriteValue("currPlace_date", System.currentTimeMillis() - 1000);
        assertNull(BeaconMillenaireManager.getParkingPlace());
        // The second read checks that an expired place stays forgotten and does not come back.
        assertNull(BeaconMillenaireManager.getParkingPlace());
    }
}
