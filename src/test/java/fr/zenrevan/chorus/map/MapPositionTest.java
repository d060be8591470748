package fr.zenrevan.chorus.map;

import static fr.zenrevan.chorus.map.MapScreenTest.layOut;
import static fr.zenrevan.chorus.map.MapScreenTest.mapView;
import static fr.zenrevan.chorus.map.MapScreenTest.tap;
import static fr.zenrevan.chorus.map.MapSearchTest.mapFromTheDrawer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.beacon.BeaconHostApp;

import io.mapwize.mapwize.MWZMapView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The user's position on the map: indoor (NAO) and from the parking's beacons (AFAPARK). */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MapPositionTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void theIndoorPositionPutsTheUserOnTheMap() throws Exception {
        allowLocation();
        MainActivity main = mapFromTheDrawer();
        assertEquals(View.GONE, main.findViewById(R.id.action_melocaliser).getVisibility());

        // in Noodle Bar, on level 1 (5 m up)
        putTheUserAt(45.76015, 4.86075, 1);
        HostApp.idleUntil(() -> main.findViewById(R.id.action_melocaliser).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_melocaliser).getVisibility());

        // "locate me" follows the user: the middle of the map is now Noodle Bar, on its level
        main.findViewById(R.id.button_melocaliser).performClick();
        layOut(mapView(main));
        tap(mapView(main), 240, 295);
        HostApp.idleUntil(() -> ((TextView) main.findViewById(R.id.details_box_text)).length() > 0);
        assertEquals("Noodle Bar", ((TextView) main.findViewById(R.id.details_box_text)).getText().toString());
    }

    /** The host: location allowed and on. */
    static void allowLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The host: the location source reports this place (the level as altitude, 5 m a level). */
    static void putTheUserAt(double latitude, double longitude, int level) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setAltitude(5 * level);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(here);
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    @Test
    @Config(application = BeaconHostApp.Located.class)
    public void theParkingGeoguidanceFromItsBeaconsPutsTheUserOnTheMap() throws Exception {
        MainActivity main = mapFromTheDrawer();
        assertEquals(View.GONE, main.findViewById(R.id.action_melocaliser).getVisibility());

        // the recorded walk passes the parking's exit A beacon: the script forwards its mapped
        // coordinates, which put the user on the map
        MWZMapView map = mapView(main);
        assertTrue(BeaconHostApp.runBeacons(300, () -> map.getUserPosition() != null));
        assertEquals(45.7600, map.getUserPosition().getLatitude(), 1e-4);
        assertEquals(4.8601, map.getUserPosition().getLongitude(), 1e-4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_melocaliser).getVisibility());
        // away from it, the position goes
        assertTrue(BeaconHostApp.runBeacons(300, () -> map.getUserPosition() == null));
    }

    @After
    public void endBeacons() {
        BeaconHostApp.endProcess();
    }
}
