/*
 * Connects AltBeacon region monitoring and ranging, Google Play Services geofencing and an
 * app-supplied datasource to a campaign engine driven by a stored plan. A subclass supplies the
 * manager and shared-area datasources. start() checks Bluetooth and binds to the beacon service.
 * The service-connect callback reloads the plan and, if start succeeded, monitors one region per
 * plan UUID and optionally registers geofences. Enter, exit and range callbacks for regions whose
 * unique id starts with "#" go to internal handlers that record in/out status in the shared area
 * and update a topology list persisted as JSON in SharedPreferences. Activity lifecycle callbacks
 * switch the library between foreground and background scanning, optionally after a timed active
 * period.
 */
package fr.zenrevan.ibeacon.platform.service;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import fr.zenrevan.ibeacon.platform.diagnostic.RSiBeaconDiagnosticControler;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasourceCallback;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconFiltered;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconGeofence;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconPlan;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconPlanListen;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconTopology;
import fr.zenrevan.ibeacon.platform.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import junit.framework.Assert;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.startup.BootstrapNotifier;

/**
 * Acts as the beacon library's consumer and its monitor/range notifier, and as the Google API
 * client's connection listener. The same instance is passed to bind(), addMonitorNotifier(),
 * addRangeNotifier() and the GoogleApiClient builder.
 */
public abstract class RSiBeaconManager implements BootstrapNotifier, RangeNotifier, BeaconConsumer, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "RSiBeaconManager";
    private static final String PREFS_NAME = "RSiBeacon";
    private static final Logger logger = Logger.getInstance();

    /**
     * Only ADD is handled in onConnected; REMOVE falls through to the error log.
     */
    public enum REQUEST_TYPE {ADD, REMOVE}
    /**
     * Set by addGeofences() before the client connects, and read in onConnected to pick the
     * action.
     */
    private REQUEST_TYPE mRequestType;

    /**
     * Passed to topology execute(): RANGING from range callbacks, EXIT from a normal region exit,
     * and EXIT_FORCED when a new enter arrives while the region is still marked "in".
     */
    public enum ExecuteStatus {UNKNOWN,EXIT,RANGING,EXIT_FORCED}

    /**
     * Not final, so callers can reassign it.
     */
    public static String DIAGNOSTIC_BROADCAST = "fr.zenrevan.ibeacon.diagnostic.broadcast";
    /**
     * Static, so every manager instance in the process shares it. When true, monitoring, enter,
     * exit and range handlers save and broadcast a diagnostic snapshot.
     */
    private static boolean mDiagnosticEnabled;

    /**
     * Seconds of full-speed scanning kept after the app goes to background. Any value of zero or
     * below, including the default -1, switches to background mode at once on pause.
     */
    private int mActiveScanDurationInBackground = -1;
    /**
     * Created when the manager is constructed, so delayed stops run on the looper of the thread
     * that built it.
     */
    private Handler mActiveScanTimerHandler = new Handler();
    /**
     * Holds the pending delayed stop so it can be cancelled when an activity resumes or a new stop
     * is scheduled.
     */
    private Runnable mActiveScanAfterBackgroundRunnable = null;
    /**
     * Static count of resumed minus paused activities. Values below 1 mean the app is treated as
     * background.
     */
    private static int activeActivityCount = 0;

    private BeaconManager mBeaconManager;
    private final Context context;
    /**
     * Set only when the datasource is ready and the Bluetooth availability check did not throw. It
     * gates region setup after the service connects.
     */
    private boolean started;

    public static final String IBEACON_SERVICE_BROADCAST_CATEGORY_EVENT = "ibeacon_service_broadcast";

    /**
     * Time in milliseconds of the last successful plan download in this process. -1 means none
     * yet, so the first reload after a process start always asks the datasource.
     */
    private long planTimestamp = -1;
    /**
     * Read after the plan reload in onBeaconServiceConnect to decide whether to register
     * geofences.
     */
    private boolean mGeofencesEnabled = false;
    /**
     * Plan cache lifetime in seconds, compared against planTimestamp in
     * reloadCampaignPlanIfNeeded.
     */
    private int delayCache = 3600;

    /**
     * Set while a GoogleApiClient connection for geofence registration is open, so a second
     * addGeofences() call is refused.
     */
    private boolean mInProgress = false;
    private PendingIntent mGeofenceRequestIntent;
    /**
     * Set when Play Services was unavailable, so googlePlayServiceConnected() knows to retry the
     * registration.
     */
    private boolean geofencesRequestPending = false;
    /**
     * A new client is built for each geofence request. It is disconnected once registration
     * finishes, and set to null when the connection fails.
     */
    private GoogleApiClient mLocationClient;

    // Getters / Setters

    public void setDelayCache(int delay) {
        delayCache = delay;
    }

    /**
     * Returns seconds, not milliseconds.
     */
    public int getDelayCache() {
        return delayCache;
    }

    protected void enableLog(boolean enable) {
        logger.enable(enable);
    }

    /**
     * These four setters delegate to the library with values in milliseconds. They take effect on
     * the library's next scan cycle.
     */
    public void setForegroundScanPeriod(long p) {
        mBeaconManager.setForegroundScanPeriod(p);
    }

    public void setForegroundBetweenScanPeriod(long p) {
        mBeaconManager.setForegroundBetweenScanPeriod(p);
    }

    public void setBackgroundScanPeriod(long p) {
        mBeaconManager.setBackgroundScanPeriod(p);
    }

    public void setBackgroundBetweenScanPeriod(long p) {
        mBeaconManager.setBackgroundBetweenScanPeriod(p);
    }

    /**
     * Reads the shared static counter, so it reflects every activity of the application process.
     */
    public static boolean isInBackground() {
        return activeActivityCount < 1;
    }

    /**
     * Only resume and pause are used. The other lifecycle callbacks are left empty on purpose.
     */
    private void registerApplicationLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Resume increments the count and clamps it to at least 1. A resume after the
                // counter went negative still marks the app as foreground.
                activeActivityCount++;
                if(activeActivityCount < 1) { activeActivityCount = 1; }
                // Any activity in front forces foreground scanning and cancels a pending delayed
                // switch to background.
                mBeaconManager.setBackgroundMode(false);
                if(mActiveScanAfterBackgroundRunnable != null) {
                    mActiveScanTimerHandler.removeCallbacks(mActiveScanAfterBackgroundRunnable);
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {
                // When the last resumed activity pauses, either a timed stop is scheduled or the
                // library drops straight to background mode. Example: with 30 s configured,
                // scanning stays at foreground speed for 30 s after the pause.
                activeActivityCount--;
                if(activeActivityCount < 1) {
                    if(mActiveScanDurationInBackground > 0) {
                        scheduleBackgroundScanStop();
                    } else {
                        mBeaconManager.setBackgroundMode(true);
                    }
                }
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
            @Override
            public void onActivityStarted(Activity activity) {
            }
            @Override
            public void onActivityStopped(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Only stores the duration; it is used the next time the last activity pauses.
     */
    public void setActiveScanAfterBackgroundFor(int seconds) {
        mActiveScanDurationInBackground = seconds;
    }

    /**
     * Unlike the setter above, this forces foreground scanning at once and starts the countdown,
     * even if the app is already in background.
     */
    public void setActiveBackgroundScanCycleFor(int seconds) {
        mActiveScanDurationInBackground = seconds;
        logger.i(TAG, "Setting active background scan cycle for " + seconds + "s");
        mBeaconManager.setBackgroundMode(false);
        scheduleBackgroundScanStop();
    }

    /**
     * Replaces any pending stop, so only the latest schedule runs.
     */
    private void scheduleBackgroundScanStop() {
        if(mActiveScanAfterBackgroundRunnable != null) {
            mActiveScanTimerHandler.removeCallbacks(mActiveScanAfterBackgroundRunnable);
        }
        mActiveScanAfterBackgroundRunnable = new Runnable() {
            @Override
            public void run() {
                // The count is checked again when the timer fires. If an activity resumed
                // meanwhile, scanning stays in foreground mode.
                if(activeActivityCount < 1) {
                    logger.i(TAG, "Stopping active background scan cycle");
                    mBeaconManager.setBackgroundMode(true);
                }
                // Clearing the reference tells the resume and schedule paths that nothing is
                // pending.
                mActiveScanAfterBackgroundRunnable = null;
            }
        };
        // Seconds are converted to milliseconds for postDelayed; 30 becomes 30000 ms.
        mActiveScanTimerHandler.postDelayed(mActiveScanAfterBackgroundRunnable, mActiveScanDurationInBackground*1000);
    }

    /**
     * The Application is needed both as the stored context and for registering activity lifecycle
     * callbacks.
     */
    public RSiBeaconManager(Application context) {
        Assert.assertNotNull(context);
        this.context = context;
        // Routes the beacon library's own logging through this package's logger singleton.
        LogManager.setLogger(fr.zenrevan.ibeacon.platform.utils.Logger.getInstance());
        // Resets the stored diagnostic state when the manager is built.
        RSiBeaconDiagnosticControler.resetLocalDefault(this.context);
        // The library's per-application singleton; other managers in the same app share it and its
        // monitored regions.
        mBeaconManager = BeaconManager.getInstanceForApplication(this.context);

        // Adds a custom frame layout so these beacons are decoded. Its first identifier is what
        // region code later reads as id1, the UUID.
        mBeaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // Foreground and background switching starts from construction, before start() is called.
        registerApplicationLifecycle((Application)context);
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    /**
     * Implemented by every inherited class for getting the reference of the Datasource generic definition
     */
    abstract public IRSiBeaconManagerDatasource getManagerDatasource();

    /**
     * Implemented by every inherited class for getting the reference of the SharedArea generic definition
     */
    abstract public IRSiBeaconSharedArea getSharedAreaDatasource();

    @Override
    public void didEnterRegion(final Region region) {
        // setupRegionMonitoring creates every region with a unique id of "#" plus the UUID, so
        // this prefix marks regions managed here.
        if (!region.getUniqueId().startsWith("#")) return; // another manager's region (AFAPARK)
        logger.i(TAG, "Enter region " + region.getId1());
        // Only region entry may refresh the plan, with forceReload false, so a cached plan younger
        // than delayCache is reused. The enter logic runs after the reload completes or fails.
        reloadCampaignPlanIfNeeded(false, new Runnable() {
            @Override
            public void run() {
                try {
                    didEnterRegionInternal(region);
                } catch (Exception e) {
                    logger.e(TAG, "Internal error", e);
                }
            }
        });
    }

    @Override
    public void didExitRegion(final Region region) {
        // Exit does not reload the plan; it works from the stored one.
        if (!region.getUniqueId().startsWith("#")) return; // another manager's region (AFAPARK)
        logger.i(TAG, "Exit region " + region.getId1());
        try {
            // Exceptions are logged and swallowed so a failure does not propagate back into the
            // library's callback.
            didExitRegionInternal(region, ExecuteStatus.EXIT);
        } catch (Exception e) {
            logger.e(TAG, "Internal error", e);
        }
    }

    @Override
    public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, final Region region) {
        // Range callbacks also arrive for regions of other consumers of the shared library
        // instance; those are ignored here.
        if (!region.getUniqueId().startsWith("#")) return; // another manager's region (AFAPARK)
        logger.i(TAG, "Ranged " + beacons.size() + " in region " + region.getId1());
        try {
            didRangeBeaconsInRegionInternal(beacons, region);
        } catch (Exception e) {
            logger.e(TAG, "Internal error", e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
    }

    /**
     * Called by the beacon library once the service is bound.
     *
     * - Set notifiers for Monitoring and Ranging
     * - Reload the campaign plan, then set up region monitoring and geofences
     */
    @Override
    public void onBeaconServiceConnect() {
        logger.d(TAG, "iBeacon Service connected");
        // Notifiers are added (beside the AFAPARK manager's) before any region is monitored, so no callback is missed.
        mBeaconManager.addMonitorNotifier(this);
        mBeaconManager.addRangeNotifier(this);
        // forceReload true is passed to the datasource. The cache check below still skips the
        // download if a recent plan exists. Region and geofence setup run only after a successful
        // start().
        reloadCampaignPlanIfNeeded(true, new Runnable() {
            @Override
            public void run() {
                // If start() found the datasource not ready or the hardware check threw, the plan
                // is still reloaded but no region is monitored.
                if (started) {
                    setupRegionMonitoring();
                    if (mGeofencesEnabled) {
                        addGeofences();
                    }
                }
            }
        });
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        // These two methods forward to the application context so the beacon library can bind its
        // service through this consumer.
        context.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        return context.bindService(intent, serviceConnection, i);
    }

    /**
     * Used by start() to suppress the hardware-unavailable report when running in an emulator.
     * Checks run in stages and return as soon as one matches.
     */
    public static boolean isRunningOnEmulator() {
        boolean result =  Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion");
        if (result)
            return true;
        // A brand and device both beginning with "generic" also counts as an emulator.
        result |= Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic");
        if (result)
            return true;
        result |= "google_sdk".equals(Build.PRODUCT);
        return result;
    }


    public Context getContext() {
        return context;
    }


    public static boolean isDiagnosticEnabled() {
        return mDiagnosticEnabled;
    }


    public static void setDiagnosticEnabled(boolean isEnabled) {
        RSiBeaconManager.mDiagnosticEnabled = isEnabled;
    }


    public void setGeofencesEnabled(boolean enable) {
        mGeofencesEnabled = enable;
    }


    /**
     * Throws if no datasource is set. In every other path the beacon service is bound, and the
     * result tells whether region setup will run once it connects.
     */
    public boolean start() {
        if (getManagerDatasource() == null)
            throw new RuntimeException("A datasource must be set before calling start");
        // A datasource that is not ready leaves started unchanged, false on a first call, yet the
        // service is still bound below.
        if (!getManagerDatasource().RSiBeacon_canStart()) {
            logger.e(TAG, "The Manager datasource is not ready");
        }
        else {
            try {
                JsonObject ev;
                // Bluetooth being off is reported to the datasource as bt_status -1 but still
                // counts as started, so regions are monitored once Bluetooth comes on.
                if (!mBeaconManager.checkAvailability()) {
                    logger.w(TAG, "Bluetooth is not activated");
                    try {
                        ev = new JsonObject();
                        ev.addProperty("bt_status", -1);
                        getManagerDatasource().RSiBeacon_info(ev);
                    } catch (Exception e) {
                        logger.e(TAG, "Internal Error", e);
                    }
                }
                started = true;
            } catch (Exception e) {
                // An exception from the availability check means no usable hardware. It is
                // reported as bt_status -2, except on an emulator, and started stays unchanged.
                logger.w(TAG, "Hardware is not available", e);
                if (!RSiBeaconManager.isRunningOnEmulator()) {
                    try {
                        JsonObject ev = new JsonObject();
                        ev.addProperty("bt_status", -2);
                        getManagerDatasource().RSiBeacon_info(ev);
                    } catch (Exception ex) {
                        logger.e(TAG, "Internal Error", ex);
                    }
                }
            }
        }
        // Binding leads the library to call onBeaconServiceConnect once its service is ready.
        mBeaconManager.bind(this);
        return started;
    }


    /**
     * Either reuses the cached plan or asks the datasource for a new one. The datasource answers
     * through actionBlock. In both cases continueBlock runs afterwards; it is also run when the
     * datasource call throws.
     */
    private void reloadCampaignPlanIfNeeded(boolean forceReload, final Runnable continueBlock) {
        RSiBeaconPlan oldPlan = null;
        try {
            oldPlan = RSiBeaconPlan.getFromLocalDefault(context);
        } catch (Exception e) {
            logger.w(TAG, "Loading plan exception", e);
        }
        // Tells the datasource whether a usable stored plan exists, and decides below whether an
        // unparseable answer falls back to a blank plan.
        boolean isPlanOK = (oldPlan != null) ? true : false;
        // Null when there is no shared-area datasource or it throws; it is passed to the
        // datasource either way.
        String lastVersionHash = null;
        try {
            if (getSharedAreaDatasource() != null) {
                lastVersionHash = getSharedAreaDatasource().RSiBeacon_sharedAreaGetUpdateValuesForBackend();
            }
        } catch (Exception exception) {
            logger.w(TAG, "SharedArea exception", exception);
        }
        // The datasource may call this synchronously or later. Each branch persists the result
        // when needed and then runs continueBlock.
        IRSiBeaconManagerDatasourceCallback actionBlock = new IRSiBeaconManagerDatasourceCallback() {
            @Override
            public void callback(boolean blank, JsonObject jPlan) throws Exception {
                // A blank answer stores an empty plan stamped with the current time. planTimestamp
                // is not updated, so the next reload asks the datasource again.
                if (blank) {
                    logger.d(TAG, "Use blank plan");
                    RSiBeaconPlan newPlan = new RSiBeaconPlan();
                    newPlan.setLast(System.currentTimeMillis());
                    newPlan.saveToLocalDefault(context);
                    continueBlock.run();
                } else if (jPlan == null) {
                    logger.d(TAG, "Keep current plan");
                    continueBlock.run();
                } else {
                    //// save sharedArea
                    if (getSharedAreaDatasource() != null) {
                        // The "sa" member of the downloaded plan is handed to the shared-area
                        // datasource before the plan itself is parsed. A failed update is only
                        // logged.
                        JsonObject sharedArea = jPlan.getAsJsonObject("sa");
                        if (!getSharedAreaDatasource().RSiBeacon_sharedAreaUpdate(sharedArea)) {
                            logger.w(TAG, "MAJ SharedArea failure");
                        }
                    }
                    //// read plan
                    RSiBeaconPlan newPlan = RSiBeaconPlan.fromJson(jPlan);
                    // An unparseable plan falls back to a blank plan only when no stored plan
                    // existed; otherwise the stored plan is kept.
                    if (newPlan == null) {
                        if (!isPlanOK) {
                            logger.d(TAG, "Use blank plan");
                            RSiBeaconPlan blankPlan = new RSiBeaconPlan();
                            blankPlan.setLast(System.currentTimeMillis());
                            blankPlan.saveToLocalDefault(context);
                            continueBlock.run();
                        } else {
                            logger.d(TAG, "Keep current plan");
                            continueBlock.run();
                        }
                    } else {
                        logger.d(TAG, "MAJ plan success");
                        // Only a successfully parsed download refreshes the cache timestamp.
                        planTimestamp = new Date().getTime();
                        newPlan.saveToLocalDefault(context);
                        continueBlock.run();
                    }
                }
            }
        };
        // Remaining time before the cached plan expires
        long delta = planTimestamp - (new Date().getTime()-(delayCache*1000));
        // Example: with delayCache 3600 and a download 1000 s ago, delta = (now−1,000,000) −
        // (now−3,600,000) = 2,600,000 ms, so the cache is used for 2600 s more. A missing stored
        // plan or a timestamp of -1 always forces a download.
        if ( (oldPlan != null) && (planTimestamp != -1) && ( delta >= 0 ) ) {
            logger.d(TAG, "Plan in cache, do not redownload - cache will expire in " + (delta/1000) + " s");
            continueBlock.run();
        } else {
            logger.d(TAG, "Plan not cached or cache expired, download plan");
            try {
                getManagerDatasource().RSiBeacon_reloadData(forceReload, isPlanOK, lastVersionHash, actionBlock);
            } catch (Exception e) {
                // A datasource failure still lets the caller continue with whatever plan is
                // stored.
                logger.w(TAG, "RealoadData Exception", e);
                continueBlock.run();
            }
        }
    }



    /**
     * Brings the monitored "#" regions in line with the plan's listen list. It starts missing
     * regions, keeps existing ones and stops the rest. Without a stored plan, an empty one is
     * used, which stops every "#" region.
     */
    private void setupRegionMonitoring() {
        RSiBeaconPlan plan = null;
        try {
            plan = RSiBeaconPlan.getFromLocalDefault(context);
        } catch (Exception exception) {
            logger.w(TAG, "Loading plan exception", exception);
        }
        if (plan == null) {
            logger.w(TAG, "No valid Plan available");
            plan = new RSiBeaconPlan();
            plan.setLast(System.currentTimeMillis());
        }
        HashMap<String,String> uuidList = new HashMap<String,String>();
        int index = 0;
        if (plan.getListen() != null) {
            for (RSiBeaconPlanListen listen: plan.getListen()) {
                index++;
                // UUIDs are lowercased so entries differing only in case count as duplicates; the
                // second one is only logged.
                String uuid = listen.getUuid().toLowerCase();
                if (uuidList.containsKey(uuid)) {
                    logger.w(TAG, "Region " + uuid + " is already present : index " + index);
                }
                else {
                    // The region matches any major and minor of this UUID. Its "#" id prefix is
                    // how the callbacks and the cleanup loop below recognise it.
                    Region region = new Region("#" + uuid, Identifier.parse(uuid), null, null);
                    Region regionFound = null;
                    // Region.equals decides whether the library already monitors this region, so
                    // the same region is not started twice.
                    for (Region r : mBeaconManager.getMonitoredRegions()) {
                        if (r.equals(region)) {
                            regionFound = r;
                        }
                    }
                    // uuidList records every UUID that should stay monitored. A region that failed
                    // to start is left out, so it is not kept.
                    if (regionFound != null) {
                        uuidList.put(uuid, "t");
                        logger.d(TAG, "Already listening for region " + uuid);
                    }
                    else {
                        try {
                            mBeaconManager.startMonitoringBeaconsInRegion(region);
                            uuidList.put(uuid, "t");
                            logger.d(TAG, "Listen new region " + uuid);
                        } catch (RemoteException remoteException) {
                            logger.e(TAG, "Could not start monitoring region " + uuid, remoteException);
                        }
                    }
                }
            }
        } else {
            logger.d(TAG, "Regions is empty");
        }
        // Stop monitoring this manager's regions ("#" ids) that are no longer in the plan
        for (Region region: mBeaconManager.getMonitoredRegions()) {
            // Regions with a null id1 or a different prefix belong to other consumers and are left
            // alone.
            if (region.getId1() != null && region.getUniqueId().startsWith("#")) {
                String uuid = region.getId1().toString().toLowerCase();
                if (!uuidList.containsKey(uuid)) {
                    try {
                        mBeaconManager.stopMonitoringBeaconsInRegion(region);
                        logger.d(TAG, "No more listenning this region " + uuid);
                    } catch (RemoteException remoteException) {
                        logger.e(TAG, "Could not stop monitoring region " + uuid, remoteException);
                    }
                }
            }
        }
        // Saves the resulting monitored-region list to the diagnostic store and broadcasts the
        // change.
        if (mDiagnosticEnabled) {
            RSiBeaconDiagnosticControler dc = RSiBeaconDiagnosticControler.getFromLocalDefault(context);
            dc.updateMonitoredRegionList(mBeaconManager.getMonitoredRegions());
            dc.saveToLocalDefaultAndSendChangeBroadcast(this);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Runs when the client built in addGeofences() connects. Every ADD path ends by clearing
        // mInProgress and disconnecting the client, which allows a new request.
        switch (mRequestType) {
            case ADD :
                // Null when the manifest meta-data or the named service class is missing; then
                // nothing is registered.
                mGeofenceRequestIntent = getGeofencePendingIntent();
                RSiBeaconPlan plan = null;
                try {
                    plan = RSiBeaconPlan.getFromLocalDefault(context);
                } catch (Exception exception) {
                    logger.w(TAG, "Loading plan exception", exception);
                }
                if ( (plan != null) && (mGeofenceRequestIntent != null) ) {
                    ArrayList<RSiBeaconGeofence> beconGeofencesList = plan.getGeofences();
                    if (beconGeofencesList != null) {
                        ArrayList<Geofence> geofences = new ArrayList<Geofence>();
                        for (RSiBeaconGeofence bgf : beconGeofencesList) {
                            // Each plan geofence becomes a circular, enter-only fence keyed by its
                            // id as a string. Expiration -1 means the fence never expires.
                            geofences.add(new Geofence.Builder()
                                    .setRequestId(String.valueOf(bgf.getId()))
                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                    .setCircularRegion(bgf.getLat(), bgf.getLong(), bgf.getRadius())
                                    .setExpirationDuration(-1)
                                    .build());
                        }
                        try {
                            // addGeofences is asynchronous; the client is disconnected only in the
                            // result callback, after Play Services has answered.
                            LocationServices.GeofencingApi.addGeofences(mLocationClient, geofences, mGeofenceRequestIntent).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(Status status) {
                                    if (status.getStatusCode() == GeofenceStatusCodes.SUCCESS) {
                                        logger.d(TAG, "Geofences successfully added");
                                    }
                                    else {
                                        logger.w(TAG, "Geofence registration failed : " + status.getStatusMessage());
                                    }
                                    mInProgress = false;
                                    mLocationClient.disconnect();
                                }
                            });
                        } catch (Exception e) {
                            logger.w(TAG, "Geofence service requires ACCESS_FINE_LOCATION permission, please check your manifest");
                            mInProgress = false;
                            if (mLocationClient != null) mLocationClient.disconnect();
                        }
                    }
                    else {
                        logger.i(TAG, "No geofences in plan, skip geofence registration");
                        mInProgress = false;
                        if (mLocationClient != null) mLocationClient.disconnect();
                    }
                } else {
                    mInProgress = false;
                    if (mLocationClient != null) mLocationClient.disconnect();
                }
                break;
            // REMOVE requests are not implemented; the client is left connected and mInProgress
            // stays set.
            case REMOVE :
            default :
                logger.e(TAG, "Geofence service onConnected : unhandled request type");
                break;
        }
    }

    /**
     * Lets the app retry geofence registration after Play Services becomes available, but only if
     * an earlier attempt was deferred.
     */
    public void googlePlayServiceConnected() {
        if (geofencesRequestPending) {
            addGeofences();
        }
    }
    /**
     * Return a PendingIntent to start the geofence service declared in the manifest meta-data
     */
    private PendingIntent getGeofencePendingIntent() {
        String serviceName = null;
        try {
            // Reads the service class name from the application's manifest meta-data. The
            // NullPointerException catch covers an application without any meta-data bundle.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            serviceName = ai.metaData.getString("fr.zenrevan.ibeacon.platform.geofenceservice", null);
        } catch (PackageManager.NameNotFoundException e) {
            logger.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
            return null;
        } catch (NullPointerException e) {
            logger.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            return null;
        }
        if (null != serviceName) {
            try {
                Intent intent = new Intent(context, Class.forName(serviceName));
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the
                // service, replacing its extras on each registration.
                return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (ClassNotFoundException e) {
                logger.w(TAG, "GeofenceService : Could not find class defined by meta fr.zenrevan.ibeacon.platform.geofenceservice, please check your manifest if you need Geofence support");
            }
        }
        else {
            logger.w(TAG, "GeofenceService : Could not load meta data fr.zenrevan.ibeacon.platform.geofenceservice, please check your manifest if you need Geofence support");
        }
        return null;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * A failed connection never reaches onConnected, so the request flag is cleared here and the
     * client reference is dropped.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        logger.w(TAG, "Geofence registration failed, cannot connect to Google Play Services");
        // Turn off the request flag
        mInProgress = false;
        mLocationClient = null;
    }

    /**
     * Start a request for geofence monitoring by calling GoogleApiClient.connect().
     */
    public void addGeofences() {
        // Start a request to add geofences
        mRequestType = REQUEST_TYPE.ADD;

        // Test that Google Play services is available
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            // The request is only marked pending here; googlePlayServiceConnected() triggers the
            // retry later.
            logger.w(TAG, "Google play services not available, wait for app to trigger user action");
            geofencesRequestPending = true;
            return;
        }

        // Make sure there isn't already a request in progress
        if (!mInProgress) {
            // The manager is its own callback target. connect() is asynchronous and ends in
            // onConnected or onConnectionFailed.
            mLocationClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            // Set the request in progress flag value
            mInProgress = true;
            // Request a connection from the client to Location Services
            mLocationClient.connect();
        } else {
            logger.w(TAG, "Geofence registration request already ongoing, abord");
        }
    }

    /**
     * Marks the region "in", ranges it and notifies the datasource when the plan has echo enabled.
     * If the stored status is still "in", it first runs a forced exit so open topologies are
     * closed before a new visit starts.
     */
    private void didEnterRegionInternal(Region region) throws Exception {
        String uuid;
        // A region without id1 cannot be mapped to a plan UUID and is ignored.
        if(region.getId1() != null) {
            uuid = region.getId1().toString().toLowerCase();
        } else {
            logger.w(TAG, "Unknown region, abord");
            return;
        }
        RSiBeaconPlan plan = null;
        try {
            plan = RSiBeaconPlan.getFromLocalDefault(context);
        } catch (Exception exception) {
            logger.w(TAG, "Loading plan exception", exception);
        }
        // With no stored plan there is nothing to match, so the region is no longer monitored.
        if (plan == null) {
            logger.w(TAG, "No available plan !!");
            logger.d(TAG, "No more listening this region " + uuid);
            mBeaconManager.stopMonitoringBeaconsInRegion(region);
            return;
        } else {
            // The per-region status key is "_region_status_" plus the lowercased UUID. The same
            // key is written "out" on exit.
            String currentRegionStatus = (String) getSharedAreaDatasource().RSiBeacon_sharedAreaReadValue("_region_status_" + uuid);
            if ((currentRegionStatus != null) && currentRegionStatus.equals("in")) {
                logger.w(TAG, "Was not out of region " + uuid + " force exit");
                logger.i(TAG, "Exit region " + region.getId1());
                try {
                    // A forced exit runs the full exit path with EXIT_FORCED, including the
                    // topology exit pass, before the status is overwritten below.
                    didExitRegionInternal(region, ExecuteStatus.EXIT_FORCED);
                } catch (Exception e) {
                    logger.e(TAG, "Internal error", e);
                }
            }
            getSharedAreaDatasource().RSiBeacon_sharedAreaWriteValue("_region_status_" + uuid, "in");
            if ((plan.echo()) && (getManagerDatasource() != null)) {
                getManagerDatasource().RSiBeacon_echoINOUTRegion(uuid, "in");
            }
            logger.d(TAG, "Enter region " + uuid);
            // Ranging starts only after the status write, so range callbacks for this region find
            // it marked "in".
            mBeaconManager.startRangingBeaconsInRegion(region);
            if (mDiagnosticEnabled) {
                RSiBeaconDiagnosticControler dc = RSiBeaconDiagnosticControler.getFromLocalDefault(context);
                dc.startRangingRegion(region);
                dc.updateMonitoredRegionList(mBeaconManager.getMonitoredRegions());
                dc.saveToLocalDefaultAndSendChangeBroadcast(this);
            }
        }
    }


    /**
     * Marks the region "out", stops ranging and runs the topology exit pass with the given status.
     * Without a stored plan it also stops monitoring the region.
     */
    private void didExitRegionInternal(Region region, ExecuteStatus status) throws Exception {
        String uuid;
        if(region.getId1() != null) {
            uuid = region.getId1().toString().toLowerCase();
        } else {
            logger.w(TAG, "Unknown region, abord");
            return;
        }
        // The status is written before the plan is loaded, so it is reset even when no plan is
        // available.
        getSharedAreaDatasource().RSiBeacon_sharedAreaWriteValue("_region_status_" + uuid, "out");
        RSiBeaconPlan plan = null;
        try {
            plan = RSiBeaconPlan.getFromLocalDefault(context);
        } catch (Exception exception) {
            logger.w(TAG, "Loading plan exception", exception);
        }
        if(plan == null) {
            logger.w(TAG, "No available plan !!");
            logger.d(TAG, "No more listening this region " + uuid);
            mBeaconManager.stopRangingBeaconsInRegion(region);
            mBeaconManager.stopMonitoringBeaconsInRegion(region);
        } else {
            if ((plan.echo()) && (getManagerDatasource()) != null) {
                getManagerDatasource().RSiBeacon_echoINOUTRegion(uuid, "out");
            }

            logger.d(TAG, "Exit region " + uuid);
            mBeaconManager.stopRangingBeaconsInRegion(region);
            // A null beacon list with a non-RANGING status selects the exit branch in
            // didRangeBeaconInternal.
            didRangeBeaconInternal(null, uuid, status);
            if (mDiagnosticEnabled) {
                RSiBeaconDiagnosticControler dc = RSiBeaconDiagnosticControler.getFromLocalDefault(context);
                dc.updateMonitoredRegionList(mBeaconManager.getMonitoredRegions());
                dc.finishRangingRegion(region);
                dc.saveToLocalDefaultAndSendChangeBroadcast(this);
            }
        }
    }


    /**
     * Loads the persisted topology list from the multi-process preferences. An empty or missing
     * string, or a parse failure, yields an empty list, so callers never get null.
     */
    private ArrayList<RSiBeaconTopology> getCurrentTopology() {
        ArrayList<RSiBeaconTopology> currentTopology = null;
        Context context = getContext();
        // MODE_MULTI_PROCESS is used for both reading and writing this file so other processes see
        // the same topology state.
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, context.MODE_MULTI_PROCESS);
        String jsonTopologyDescription = pref.getString("RSiBeaconCurrentTopology", "");
        if ((jsonTopologyDescription != null) && (!jsonTopologyDescription.isEmpty())) {
            Gson mGson;
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(RSiBeaconTopology.class, new RSiBeaconTopologyDeserializer());
            mGson = gsonBuilder.create();
            // Gson builds an ArrayList for a Collection type, which makes the cast to ArrayList
            // below hold. Each element goes through the custom deserializer.
            Type collectionType = new TypeToken<Collection<RSiBeaconTopology>>() {}.getType();
            try {
                currentTopology = (ArrayList <RSiBeaconTopology>) mGson.fromJson(jsonTopologyDescription, collectionType);
            } catch (Exception e) {
                logger.e(TAG, "Cannot parse json from cache");
                e.printStackTrace();
            }
        }
        if (currentTopology == null) {
            currentTopology = new ArrayList<RSiBeaconTopology>();
        }
        return currentTopology;
    }

    /**
     * Writes each topology's own JSON form into an array and stores it under the key read by
     * getCurrentTopology.
     */
    private void persistCurrentTopology(ArrayList<RSiBeaconTopology> currentTopology) {
        JsonArray currentTopologyJsonArray = new JsonArray();
        for (int i = 0; i < currentTopology.size() ; i++) {
            RSiBeaconTopology top = currentTopology.get(i);
            JsonElement jTop = top.toJson();
            currentTopologyJsonArray.add(jTop);
        }
        String jsonTopology = currentTopologyJsonArray.toString();
        Context context = getContext();
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("RSiBeaconCurrentTopology", jsonTopology);
        // commit() writes synchronously, so a later getCurrentTopology in the same call chain
        // reads the new state.
        edit.commit();
    }

    /**
     * Handles leaving a region in two passes over the persisted topologies, then saves the result.
     */
    private void didRangeBeaconInternalExit(String region, ExecuteStatus status) throws Exception {
        logger.d(TAG, "didRangeBeaconExit "+ region);

        ArrayList<RSiBeaconTopology> currentTopology = getCurrentTopology();

        // First pass clears this region's matrix in each concerned topology and drops those that
        // no longer pass check(). Iterating from the end keeps indexes valid while removing.
        for (int i = currentTopology.size() - 1 ; i >= 0 ; i--) {
            RSiBeaconTopology top = currentTopology.get(i);
            if (top.isConcernedByRegion(region)) {
                top.updateMatrix(region, null);
                boolean stillExists = top.check(this);
                if (!stillExists) {
                    logger.d(TAG, "Remove existing topology " + top.getCampaign().getName());
                    currentTopology.remove(i);
                }
            }
        }

        // Second pass executes each surviving concerned topology with the exit status, then drops
        // those whose exitRegion() returns true.
        for (int i = currentTopology.size() - 1 ; i >= 0 ; i--) {
            RSiBeaconTopology top = currentTopology.get(i);
            if (top.isConcernedByRegion(region)) {
                top.execute(this, status);
                boolean stillExists = true;
                boolean exitRegion = top.exitRegion(region);
                if (exitRegion) {
                    stillExists = false;
                }
                if (!stillExists) {
                    logger.d(TAG, "Remove existing topology " + top.getCampaign().getName());
                    currentTopology.remove(i);
                }
            }
        }
        persistCurrentTopology(currentTopology);
    }


    /**
     * Updates topologies from one ranging result, executes every topology concerned by the region
     * with RANGING, then persists the list.
     */
    private void didRangeBeaconInternalRange(ArrayList<RSiBeaconFiltered> lst, String region) throws Exception {
        ArrayList<RSiBeaconTopology> currentTopology = getCurrentTopology();

        // A non-empty filtered list updates or creates one topology per campaign. An empty or null
        // list clears this region from every concerned topology.
        if ((lst != null) && (lst.size() > 0)) {
            logger.d(TAG, "didRangeBeaconRange " + region + " - lst non null");
            for (RSiBeaconFiltered beaconFiltered: lst) {
                RSiBeaconTopology foundTop = null;
                // Matching is by campaign uid; if several topologies match, the last one in the
                // list is used.
                for (RSiBeaconTopology top : currentTopology) {
                    if (top.getCampaign().getUid() == beaconFiltered.getCampaign().getUid()) {
                        foundTop = top;
                    }
                }
                // A new topology is kept only if it passes check() with this region's matrix.
                if (foundTop == null) {
                    RSiBeaconTopology newTop = new RSiBeaconTopology(beaconFiltered.getCampaign());
                    newTop.updateMatrix(region, beaconFiltered.getMatrix());
                    boolean stillExists = newTop.check(this);
                    if (stillExists) {
                        logger.d(TAG, "Create new topology " + beaconFiltered.getCampaign().getName());
                        currentTopology.add(newTop);
                    }
                }
                else {
                    foundTop.updateMatrix(region, beaconFiltered.getMatrix());
                    boolean stillExists = foundTop.check(this);
                    if (!stillExists) {
                        logger.d(TAG, "Remove existing topology " + beaconFiltered.getCampaign().getName());
                        currentTopology.remove(foundTop);
                    }
                }
            }
        } else {
            logger.d(TAG, "didRangeBeaconRange " + region + " - lst null");
            // Iterates backwards so removals do not skip the next element.
            for (int i = currentTopology.size() - 1 ; i >= 0 ; i--) {
                RSiBeaconTopology top = currentTopology.get(i);
                if (top.isConcernedByRegion(region)) {
                    top.updateMatrix(region, null);
                    boolean stillExists = top.check(this);
                    if (!stillExists) {
                        logger.d(TAG, "Remove existing topology " + top.getCampaign().getName());
                        currentTopology.remove(i);
                    }
                }
            }
        }

        // Execution happens after all updates and removals, so each topology runs once per ranging
        // callback.
        for (RSiBeaconTopology top : currentTopology) {
            if (top.isConcernedByRegion(region)) {
                logger.d(TAG, "didRangeBeaconRange " + region + " - execute " + top.getCampaign().getName());
                top.execute(this, ExecuteStatus.RANGING);
            }
        }

        persistCurrentTopology(currentTopology);
    }

    /**
     * Dispatches on status: RANGING updates topologies from the filtered list, any other status
     * runs the exit passes. The list argument is not used by the exit branch.
     */
    private void didRangeBeaconInternal(ArrayList<RSiBeaconFiltered> lst, String region, ExecuteStatus status) throws Exception {
        if (status == ExecuteStatus.RANGING) {
            didRangeBeaconInternalRange(lst, region);
        }
        else {
            didRangeBeaconInternalExit(region, status);
        }

        // The diagnostic snapshot reloads the topology list from preferences, so it shows the
        // state just persisted.
        if (mDiagnosticEnabled) {
            RSiBeaconDiagnosticControler dc = RSiBeaconDiagnosticControler.getFromLocalDefault(context);
            dc.updateMonitoredRegionList(mBeaconManager.getMonitoredRegions());
            dc.updateWithTopologyList(getCurrentTopology());
            dc.saveToLocalDefaultAndSendChangeBroadcast(this);
        }
    }

    /**
     * Called for ranging of "#" regions. It echoes raw beacons when the plan asks, then passes the
     * plan's per-campaign filtering of them to the topology update.
     */
    private void didRangeBeaconsInRegionInternal(final Collection<Beacon> beacons, final Region region) throws Exception {
        String uuid = region.getId1().toString().toLowerCase();
        RSiBeaconPlan plan = null;
        try {
            plan = RSiBeaconPlan.getFromLocalDefault(context);
        } catch (Exception exception) {
            logger.w(TAG, "Loading plan exception", exception);
        }
        // As on enter and exit, a missing plan stops both ranging and monitoring of the region.
        if(plan == null) {
            logger.w(TAG, "No available plan !!");
            logger.d(TAG, "No more listening this region " + uuid);
            mBeaconManager.stopRangingBeaconsInRegion(region);
            mBeaconManager.stopMonitoringBeaconsInRegion(region);
            return;
        }
        if((plan.echo()) && (getManagerDatasource()) != null) {
            getManagerDatasource().RSiBeacon_echoRange(uuid, beacons);
        }
        // filterCampaignsDuringRange turns the raw beacons into the per-campaign list used by
        // didRangeBeaconInternalRange.
        didRangeBeaconInternal(plan.filterCampaignsDuringRange(uuid, beacons), uuid, ExecuteStatus.RANGING);
        if (mDiagnosticEnabled) {
            RSiBeaconDiagnosticControler dc = RSiBeaconDiagnosticControler.getFromLocalDefault(context);
            dc.updateMonitoredRegionList(mBeaconManager.getMonitoredRegions());
            dc.updateRange(region,  beacons);
            dc.saveToLocalDefaultAndSendChangeBroadcast(this);
        }
    }

    /**
     * Registered in getCurrentTopology so each array element is built by
     * RSiBeaconTopology.fromJson instead of by reflection.
     */
    class RSiBeaconTopologyDeserializer implements JsonDeserializer<RSiBeaconTopology> {
        @Override
        public RSiBeaconTopology deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            try {
                return RSiBeaconTopology.fromJson(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure is rethrown as JsonParseException; getCurrentTopology catches it and
                // falls back to an empty list.
                throw new JsonParseException(e.getMessage());
            }
        }
    }
}
