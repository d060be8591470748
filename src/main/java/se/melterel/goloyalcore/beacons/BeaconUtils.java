/*
 * Stateless static helpers around beacon scanning. They report whether the device has GPS and
 * Bluetooth, whether each is turned on, and whether fine location is granted. They also post a
 * beacon event to the server and compare a ranged beacon with a store beacon. The event upload
 * goes through the core singleton's web API, and its outcome only reaches the debug log.
 */
package se.melterel.goloyalcore.beacons;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.altbeacon.beacon.Beacon;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.models.BeaconEventBody;
import se.melterel.goloyalcore.models.BeaconInfo;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;

/**
 * Checks of the device's location and Bluetooth state, and beacon events sent to the server.
 */
public class BeaconUtils {

    private static final String TAG = BeaconUtils.class.getSimpleName();

    public static boolean phoneHasGps(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    public static boolean gpsIsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as disabled instead of throwing.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean haveLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean phoneHasBluetooth() {
        // A null default adapter means the device has no Bluetooth hardware.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean bluetoothIsEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Fire and forget: the result is only logged.
     */
    public static void sendBeaconEvent(BeaconInfo beacon, final String event) {
        // The body copies uuid, major and minor from beacon, so beacon must not be null; event is
        // captured only for the log lines.
        GoLoyalCore.getInstance().getWebApi().sendBeaconEvent(new BeaconEventBody(beacon, event), new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse response) {
                Log.d(TAG, "sendBeaconEvent: " + event + " sent");
            }

            @Override
            public void onError(int code, String msg) {
                Log.d(TAG, "sendBeaconEvent: " + event + " failed: " + code + " - " + msg);
            }
        });
    }

    /**
     * True when the ranged beacon has the store beacon's UUID, major and minor.
     */
    public static boolean isMatching(Beacon beacon, BeaconInfo beaconInfo) {
        // A store beacon without a UUID never matches. The UUID compare ignores case, so an
        // upper-case and a lower-case form of the same UUID match, while major and minor must be
        // equal as ints: major 1 with minor 2 does not match major 1 with minor 3.
        return beaconInfo.getUuid() != null
                && beacon.getId1().toString().equalsIgnoreCase(beaconInfo.getUuid())
                && beacon.getId2().toInt() == beaconInfo.getMajor()
                && beacon.getId3().toInt() == beaconInfo.getMinor();
    }
}
