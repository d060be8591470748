package fr.zenrevan.chorus.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Simulator;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import localserver.LocalServers;

import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The real App, started in a fresh process on a debug build of a device with Bluetooth LE switched
 * on, among the beacons of the recorded trace asset beacon_trace.json (AltBeacon's simulator hook
 * fed by the app's RSiBeaconV2Simulator), with the default FirebaseApp. The host answers the
 * binding to AltBeacon's BeaconService and runs the BeaconIntentProcessor that the service starts
 * (see {@link #runBeacons}). Location is
 * not granted here (the AFAPARK manager then stays off); {@link Located} grants it. The beacon
 * platform's server is down, unless {@link WithPlatform} (up before the app starts). Tests call
 * {@link #endProcess} after each test.
 */
public class BeaconHostApp extends HostApp {

    private static HttpServer platform;

    @Override
    public void onCreate() {
        stopPlatform();
        if (platformUp()) {
            try {
                platform = LocalServers.start("beacons");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        freshProcess();
        // the system installs the manifest's providers before the application starts
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            BeaconManager.setBeaconSimulator(new RSiBeaconV2Simulator(this, "beacon_trace.json"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the scanning service runs in this process, as the library does below Android 8
        BeaconManager.getInstanceForApplication(this).setEnableScheduledScanJobs(false);
        answerBindings(this, BeaconService.class);
        super.onCreate();
    }

    /** The process ends (each test's @After): the platform's server stops, the singletons go. */
    public static void endProcess() {
        stopPlatform();
        freshProcess();
        BeaconManager.setBeaconSimulator(null);
    }

    private static void stopPlatform() {
        if (platform != null) {
            platform.stop(0);
            platform = null;
        }
    }

    /** The same device, with the beacon platform's server up (BeaconPlatformServer). */
    public static class WithPlatform extends BeaconHostApp {
        @Override
        protected boolean platformUp() {
            return true;
        }
    }

    protected boolean platformUp() {
        return false;
    }

    /** The same device, with location granted. */
    public static class Located extends BeaconHostApp {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
            super.onCreate();
        }
    }

    /**
     * Lets the scan cycles run (the main looper's clock moves step ms every 100 ms) and delivers
     * the library's callbacks, until done holds (20 s at most).
     */
    public static boolean runBeacons(long step, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (BeaconIntentProcessor.class.getName().equals(started.getComponent().getClassName())) {
                    Robolectric.buildIntentService(BeaconIntentProcessor.class, started).create().handleIntent();
                }
            }
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** A new process: the singletons of the app and of the libraries it uses start empty. */
    private static void freshProcess() {
        FirebaseApp.clearInstancesForTest();
        // AsyncTask's serial queue, which an earlier test's task may still hold
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        clear("org.altbeacon.beacon.BeaconManager", "sInstance");
        clear("org.altbeacon.beacon.service.MonitoringStatus", "sInstance");
        clear("org.altbeacon.beacon.service.ScanJobScheduler", "sInstance");
        clear("android.support.v4.content.LocalBroadcastManager", "mInstance");
        clear("fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Manager", "uniqInstance");
        clear("fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2DatasourceDefault", "uniqInstance");
        clear("fr.zenrevan.chorus.beacon.afapark.BeaconMillenaireManager", "uniqInstance");
        clear("fr.zenrevan.chorus.services.ChorusiBeaconManager", "datasource");
        clear("fr.zenrevan.chorus.services.ChorusiBeaconManager", "mSharedArea");
        clear("fr.zenrevan.ibeacon.platform.service.RSiBeaconManager", "activeActivityCount");
        clear("fr.zenrevan.ibeacon.platform.service.RSiBeaconManager", "mDiagnosticEnabled");
    }

    private static void clear(String className, String fieldName) {
        try {
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            Class<?> type = field.getType();
            field.set(null, type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
