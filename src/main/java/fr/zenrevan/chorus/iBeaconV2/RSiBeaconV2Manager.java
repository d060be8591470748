package fr.zenrevan.chorus.iBeaconV2;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

import timber.log.Timber;

/**
 * Main manager of Beacon V2
 */

public class RSiBeaconV2Manager implements BootstrapNotifier, RangeNotifier, BeaconConsumer {
    private static final String TAG = RSiBeaconV2Manager.class.getCanonicalName();
    private static final RSiBeaconV2Logger logger = RSiBeaconV2Logger.getInstance();

    public static final String RSiBEACONV2_UPDATEREGIONLIST = "RSiBEACONV2_UPDATEREGIONLIST";
    public static final String RSiBEACONV2_SERVICEBROADCAST_CATEGORYEVENT = "RSiBEACONV2_SERVICEBROADCAST_CATEGORYEVENT";

    private static RSiBeaconV2Manager uniqInstance = null;

    private RegionBootstrap _regionBootstrap = null;
    private RSiBeaconV2AppLifeCycle _appLifeCycleHelper = null;
    private Application _ctx = null;
    private BeaconManager _beaconManager = null;
    private RSiBeaconV2RunningThread _thread = null;
    private RSiBeaconV2DatasourceProtocol _ds = null;
    private RSiBeaconV2JSUpdateProtocol _jsUpdater = null;
    private boolean _isServiceConnected = false;
    private ArrayList<Region> _lstRegionsToListen = null;
    /**
     * Maps a region unique id to a flat list of alternating pairs, [insertTimeMs,
     * ArrayList<RSiBeaconV2Object>], newest pair first. Even indexes are always Long times and odd
     * indexes are always lists, so entries must be added and removed two at a time.
     */
    private HashMap<String,ArrayList> _matrixBrut = new HashMap();
    private HashMap<String,Long> _matrixBrutLastEcho = new HashMap();
    private boolean _currentRangingRegionsCheck = false;
    /**
     * Each cycle takes two entries in a region list, so 40 cycles means up to 80 entries.
     */
    private int _historyNbOfCycle = 40;
    private float _timerEchoInS = 1f;
    /**
     * Number of time buckets returned by compileMatrixBrut, and so the length of its result.
     */
    private int _compilationNbOfCycleOf1S = 30;
    /**
     * A region with no range callback for this many seconds is removed by compileMatrixBrut.
     */
    private float _purgeIdleRegionInS = 15f;
    /**
     * Milliseconds. This also sets the bucket width in calculateTimeArea, as 95% of this value.
     */
    private long _foregroundScanPeriod = 900l;
    private RSiBeaconV2BeaconTransformerDefault _transformer = null;
    /**
     * This holds the same literal "LOCK" as lock. Java interns string literals, so both fields
     * name one monitor.
     */
    private String _transformerLock = "LOCK";
    private boolean _echoDebugMessages = false;

    /**
     * Singleton
     */
    public static RSiBeaconV2Manager getInstance(){
        // Created lazily on the first call. Every later call returns the same instance.
        if(uniqInstance == null){
            uniqInstance = new RSiBeaconV2Manager();
        }

        return uniqInstance;
    }

    /**
     * Number of ranging cycles kept in history for each region
     */
    public void setHistoryNbOfCycle(int historyNbOfCycle){
        _historyNbOfCycle = historyNbOfCycle;
    }
    public int getHistoryNbOfCycle(){
        return _historyNbOfCycle;
    }

    /**
     * Echo period in seconds
     */
    public void setTimerEchoInS(float timerEchoInS){ _timerEchoInS = timerEchoInS; }
    public float getTimerEchoInS(){ return _timerEchoInS; }
    public void setCompilationNbOfCycleOf1S(int compilationNbOfCycleOf1S){ _compilationNbOfCycleOf1S = compilationNbOfCycleOf1S; }
    public int getCompilationNbOfCycleOf1S(){ return _compilationNbOfCycleOf1S; }
    public void setPurgeIdleRegionInS(float purgeIdleRegionInS){ _purgeIdleRegionInS = purgeIdleRegionInS; }
    public float getPurgeIdleRegionInS(){ return _purgeIdleRegionInS; }
    /**
     * The new value also changes bucket widths in compileMatrixBrut right away.
     */
    public void setForegroundScanPeriod(long foregroundScanPeriod){
        _foregroundScanPeriod = foregroundScanPeriod;

        if(_beaconManager != null) {
            try {
                _beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
                _beaconManager.updateScanPeriods();
            } catch (Exception e) {
                logger.w(TAG, "Unable to update scan perido");
            }
        }
    }
    public long getForegroundScanPeriod(){
        return _foregroundScanPeriod;
    }
    /**
     * Swapping under the lock keeps the transformer from changing during a transform or compile
     * pass.
     */
    public void setBeaconTransformer(RSiBeaconV2BeaconTransformerDefault instance){
        synchronized (_transformerLock){
            _transformer = instance;
        }
    }
    public void setEchoDebugMessages(boolean flag){ _echoDebugMessages = flag; }
    private boolean getEchoDebugMessages(){ return _echoDebugMessages; }

    /**
     * Access manager members
     */
    public RSiBeaconV2DatasourceProtocol getDatasource(){
        return _ds;
    }
    public RSiBeaconV2AppLifeCycle get_appLifeCycleHelper(){ return _appLifeCycleHelper; }
    public RSiBeaconV2JSUpdateProtocol getJSUpdateProtocol(){ return _jsUpdater; }


    /**
     * Start external call to run manager
     */
    public synchronized boolean start(RSiBeaconV2DatasourceProtocol dsProtocolInstance, RSiBeaconV2JSUpdateProtocol jsProtocolInstance, Application ctx) throws Exception {
        
        if(ctx == null) throw new Exception("Application is empty");
        if(dsProtocolInstance == null) throw new Exception("RSiBeaconV2DatasourceProtocol is empty");
        // Only the first call that gets past all start checks proceeds. Later calls return
        // false.
        if(_appLifeCycleHelper != null){
            logger.w(TAG, "Already started");
            return false;
        }

        _ctx = ctx;
        _ds = dsProtocolInstance;
        _jsUpdater = jsProtocolInstance;

        logger.d(TAG, "Start beaconV2");


        /**
         * Verify if datasource is ready
         */
        if(_ds.RSiBeacon_canStart() == false){
            // Messages appear only while debug echo is enabled, as toasts: the manager holds the
            // Application, which cannot show a dialog. The logger entry and the false result
            // happen in every case.
            if(getEchoDebugMessages()) {
                Toast.makeText(_ctx, "DS is not ready\nThe manager datasource is not ready", Toast.LENGTH_LONG).show();
            }

            logger.d(TAG, "The manager datasource is not ready");
            return false;
        }

        /**
         * Ensure location permission is granted to use BLE in android >= v23
         */
        if (Build.VERSION.SDK_INT >= 23) {
            // The coarse location permission is checked only on API 23 and later. Older versions
            // skip this check.
            if (_ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (getEchoDebugMessages()) {
                    Toast.makeText(_ctx, "BeaconV2 needs location access\nPlease grant location access so this app can detect beacons in the background.", Toast.LENGTH_LONG).show();
                }

                logger.d(TAG, "BeaconV2 needs location access");
                return false;
            }
        }


        /**
         * Get the beaconManager instance for the application
         */
        _beaconManager = BeaconManager.getInstanceForApplication(_ctx);
        if(_beaconManager == null){
            if(getEchoDebugMessages()) {
                Toast.makeText(_ctx, "Can not get BeaconManager instance\nBeaconManager instance is not available", Toast.LENGTH_LONG).show();
            }

            logger.d(TAG, "Can not get BeaconManager instance");
            return false;
        }



        /**
         * For beacon simulator usage, we need to skip the pre-check for service availability
         */
        if(BeaconManager.getBeaconSimulator() == null) {
            /**
             * Check service
             */
            logger.d(TAG, "Check availability");
            try {
                if (_beaconManager.checkAvailability() == false) {
                    if (getEchoDebugMessages()) {
                        Toast.makeText(_ctx, "Bluetooth not enabled\nPlease enable bluetooth in settings and restart this application.", Toast.LENGTH_LONG).show();
                    }

                    logger.d(TAG, "Bluetooth not enabled");
                    return false;
                }
            } catch (RuntimeException e) {
                if (getEchoDebugMessages()) {
                    Toast.makeText(_ctx, "Bluetooth LE not available\nSorry, this device does not support Bluetooth LE.", Toast.LENGTH_LONG).show();
                }

                logger.d(TAG, "Bluetooth LE not available");
                return false;
            }
        }
        else{
            logger.d(TAG, "Skip check availability");
        }


        /**
         * Settings for foreground mode
         */
        _beaconManager.setForegroundScanPeriod(_foregroundScanPeriod);



        /**
         * Set the parsing pattern to iBeacon
         */
        _beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));



        /**
         * Create the lifecycle listener
         */
        _appLifeCycleHelper = new RSiBeaconV2AppLifeCycle(_ctx);
        _appLifeCycleHelper.init();



        /**
         * Bind to receive region notifications and other parameters
         */
        _beaconManager.bind(this);



        /**
         * Register reception here to be able in js to send sync notification
         */
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra "listen" is expected to be a JSON array string of region ids. Parse
                // errors are caught and only logged.
                String localEvt = intent.getStringExtra("listen");
                try {
                    if (localEvt != null) {
                        JsonArray tmpArray = new Gson().fromJson(localEvt,JsonArray.class).getAsJsonArray();
                        updateListOfRegion(tmpArray);
                    }
                } catch(Exception e){
                    logger.w(TAG, "Register sync receiver Error", e);
                }
            }
        }, new IntentFilter(RSiBEACONV2_UPDATEREGIONLIST));



        /**
         * If all is done, continue process,
         * otherwise, we need to register to the js event taking care of regionList
         * and notify when modification together with onBeaconServiceConnect
         */
        updateListOfRegion(_ds.RSiBeacon_getRegionList());

        // True means setup succeeded. Monitoring starts later, once both the region list and the
        // service connection are present.
        return true;
    }
    private final void updateListOfRegion(JsonArray regionList) throws Exception {
        // A null or empty list leaves the manager waiting for a later RSiBEACONV2_UPDATEREGIONLIST
        // broadcast.
        if(regionList == null || regionList.size() == 0){
            logger.w(TAG, "List of region is empty");
            return;
        }


        logger.d(TAG, "Update list of regions");

        ArrayList<Region> localLst = new ArrayList<>();
        int i = 0;
        for(i = 0; i < regionList.size(); i++){
            String region = regionList.get(i).getAsString();
            // The same string serves as the region unique id and as its first identifier. The
            // other identifiers are left null, so they match any value.
            Identifier fam = Identifier.parse(region);

            localLst.add(new Region(region, fam, null, null));
        }

        finalizeStarting(localLst);
    }
    private boolean finalizeStarting(ArrayList<Region> lstRegionsToListen) throws Exception {
        if(lstRegionsToListen == null) throw new Exception("Can not set empty list of region");
        // A region list can be set only once. A later list, from the data source or a broadcast,
        // throws here, and the receiver catches and logs it.
        if(_lstRegionsToListen != null) throw new Exception("There is already a list of region");



        logger.d(TAG, "Set region list");
        _lstRegionsToListen = lstRegionsToListen;


        return finalizeStarting();
    }
    private boolean finalizeStarting(boolean isConnected) throws Exception {
        if(isConnected == false) throw new Exception("Starting KO is not implemented");//@TODO: if you want to implement starting KO
        // A second service connection callback throws here, and onBeaconServiceConnect catches and
        // logs it.
        if(_isServiceConnected == true) throw new Exception("Service is already connected");



        logger.d(TAG, "BLE service is connected");
        _isServiceConnected = true;


        return finalizeStarting();
    }
    private boolean finalizeStarting() throws Exception {
        // Monitoring needs both the region list and the service connection. They can arrive in
        // either order, and only the second arrival gets past this check.
        if(_isServiceConnected == false || _lstRegionsToListen == null) return false;


        logger.d(TAG, "Finalize starting");

        /**
         * Start notifiers for monitoring and range
         */
        _beaconManager.addMonitorNotifier(this);
        _beaconManager.addRangeNotifier(this);


        /**
         * Start monitoring regions
         */
        _regionBootstrap = new RegionBootstrap(this, _lstRegionsToListen);
        // A region that is already monitored is not registered a second time.
        for(Region region : _lstRegionsToListen) {
            if (_beaconManager.getMonitoredRegions().contains(region)) {
                logger.d(TAG, "Region " + region.getUniqueId() + " is already monitored");
            } else {
                logger.d(TAG, "Start monitoring region - " + region.getUniqueId());
                _beaconManager.startMonitoringBeaconsInRegion(region);
            }


            /**
             * Note : we verify separately in case of dismiss with the task killer or crash that the region is known as ranging active at restart.
             * Also on new start of the application, we do not really know if region is actually ranging so verify with a force etat
             */
            if (_beaconManager.getRangedRegions().contains(region) == true) {
                logger.w(TAG, "Region " + region.getUniqueId() + " is already ranged, force re-enter");

                /**
                 * Force the initial notification of local and update into STATE_IN state
                 */
                _beaconManager.stopRangingBeaconsInRegion(region);
                // Ranging is stopped first so that didEnterRegion can reset the region history and
                // start ranging again from a known state.
                didEnterRegion(region);
            }
        }


        return true;
    }


    private void verifyAndCleanMatrixBrut(long timeToConsiderOutsideMS) throws Exception {


        // A region is cut off when its last echo is older than this cutoff. With 15000 ms at time
        // T, an echo before T - 15000 is dropped.
        long currentTime = System.currentTimeMillis() - timeToConsiderOutsideMS;


        /**
         * Verify if last echo of the region is not too long to consider that we are not in the region.
         * Sometimes ibeacon while crashing do not send didExitRegion
         */
        if(_matrixBrutLastEcho.size() > 0){
            ArrayList<String> lstToRemove = new ArrayList<>();
            String hashKey = null;
            Iterator it = _matrixBrutLastEcho.keySet().iterator();
            while(it.hasNext()){
                hashKey = (String) it.next();

                try {
                    if (_matrixBrutLastEcho.get(hashKey) < currentTime) {
                        logger.d(TAG, "Manual cut-off for region - " + hashKey);
                        lstToRemove.add(hashKey);
                    }
                }catch(Exception e){
                    logger.w(TAG, "Error during cut-off process for region - " + hashKey);
                }
            }

            // Removal happens after the iteration, because removing from the map while iterating
            // its key set would throw ConcurrentModificationException.
            for(String region : lstToRemove){
                _matrixBrutLastEcho.remove(region);
                // Both maps are cleared together so that every region in _matrixBrut also has a
                // last-echo time.
                _matrixBrut.remove(region);
            }
        }
    }


    public JsonArray compileMatrixBrut() throws Exception {


        // The float is truncated before the conversion to milliseconds, so 15.7 s becomes 15000
        // ms.
        verifyAndCleanMatrixBrut(((long)_purgeIdleRegionInS) * 1000);



        /**
         * Verify if data exists
         */
        if(_matrixBrut == null || _matrixBrut.entrySet().size() <= 0) return null;



        /**
         * Verify if beacon transformer already exist
         */
        if(_transformer == null){
            // The default transformer is created lazily on first use, unless setBeaconTransformer
            // has already supplied one.
            synchronized (_transformerLock) {
                _transformer = new RSiBeaconV2BeaconTransformerDefault();
            }
        }



        /**
         * Build compiled elements of all region
         * ReStructuring them with the beaconTransformer helpers
         */
        long currentTime = System.currentTimeMillis();
        HashMap<String, HashMap<String, RSiBeaconV2Object>> matrixIntermediate = new HashMap<>();
        Iterator it = null;
        synchronized (_transformerLock) {
            it = _matrixBrut.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ArrayList> item = (Map.Entry) it.next();
                ArrayList values = item.getValue();

                int i = 0;
                for (i = 0; i < values.size(); i += 2) {
                    // Reads one pair: the insert time at the even index and its beacon list at the
                    // odd index.
                    long tmpInsertTime = (long) values.get(i);
                    ArrayList<RSiBeaconV2Object> tmpElements = (ArrayList<RSiBeaconV2Object>) values.get(i + 1);

                    if (tmpElements == null || tmpElements.size() <= 0) continue;

                    int roundTiming = calculateTimeArea(currentTime, tmpInsertTime);
                    HashMap<String, RSiBeaconV2Object> tmpCompilationHash = null;
                    // All regions share the same buckets, so beacons from different regions seen
                    // in the same time slot are compiled together.
                    if (matrixIntermediate.containsKey(String.valueOf(roundTiming))) {
                        tmpCompilationHash = matrixIntermediate.get(String.valueOf(roundTiming));
                    } else {
                        tmpCompilationHash = new HashMap<>();
                    }

                    int j = 0;
                    for (j = 0; j < tmpElements.size(); j++) {
                        RSiBeaconV2Object tmpObject = tmpElements.get(j);
                        String currentOID = _transformer.getCompilationGroupByKey(tmpObject);


                        // Objects with the same transformer group key in one bucket are merged
                        // into one, so a bucket holds at most one object per key.
                        if (tmpCompilationHash.containsKey(currentOID)) {
                            Timber.d("MERGE " + currentOID);
                            RSiBeaconV2Object inCompilation = tmpCompilationHash.get(currentOID);

                            tmpObject = _transformer.merge(tmpObject, inCompilation);
                        }

                        tmpCompilationHash.put(currentOID, tmpObject);
                    }

                    matrixIntermediate.put(String.valueOf(roundTiming), tmpCompilationHash);
                }
            }
        }



        /**
         * Generate results and Sort by range for identified ranging regions
         */
        JsonArray results = new JsonArray();
        int i = 0;
        // The result always holds exactly _compilationNbOfCycleOf1S arrays, with an empty array
        // for a bucket that has no data. Buckets at or beyond this count are dropped.
        for(i = 0; i < _compilationNbOfCycleOf1S; i++){
            if(matrixIntermediate.containsKey(String.valueOf(i)) == false){
                results.add(new JsonArray());
                continue;
            }


            HashMap<String, RSiBeaconV2Object> tmpCompilationHash = matrixIntermediate.get(String.valueOf(i));

            ArrayList<RSiBeaconV2Object> regionCompilation = new ArrayList<>();
            it = tmpCompilationHash.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, RSiBeaconV2Object> item = (Map.Entry) it.next();

                regionCompilation.add(item.getValue());
            }

            Collections.sort(regionCompilation, new Comparator<RSiBeaconV2Object>() {
                @Override
                public int compare(RSiBeaconV2Object lhs, RSiBeaconV2Object rhs) {
                    if (lhs.range < rhs.range) return -1;
                    else if (lhs.range > rhs.range) return 1;
                    else return 0;
                }
            });



            /**
             * Create simple array for the region and write it to results
             */
            JsonArray tmpArray = new JsonArray();
            int j = 0;
            for(j = 0; j < regionCompilation.size(); j++){
                JsonObject obj = regionCompilation.get(j).src;
                // This writes the range onto the src object held by the compiled element, changing
                // that JsonObject in place rather than a copy.
                obj.addProperty("_RK", regionCompilation.get(j).range);
                tmpArray.add(obj);
            }

            results.add(tmpArray);
        }



        return results;
    }
    private int calculateTimeArea(long currentTime, long timeOfEvent){
        // Bucket index is the age of the cycle divided by 95% of the scan period. With 900 ms the
        // width is 855 ms, so an event 2000 ms old gives 2000 / 855 = 2.34, which becomes bucket
        // 2.
        return (int)((double)(currentTime - timeOfEvent) / ((double)_foregroundScanPeriod * 0.95d));
    }



    /**
     * Region event from android beaconService
     * Enter in region and start ranging
     */
    @Override
    public void didEnterRegion(Region region) {
        // Region events for ids outside the configured list are ignored.
        if(_lstRegionsToListen.contains(region) == false) {
            logger.d(TAG, "Not concerned by region - " + region.getUniqueId());
            return;
        }

        logger.d(TAG, "Enter region - " + region.getUniqueId());
        synchronized (lock) {
            /**
             * Reset the region brut matrix because we enter a new region
             */
            _matrixBrut.put(region.getUniqueId(), new ArrayList());
            // Entering a region discards its previous history and starts its echo clock, so the
            // purge does not cut it off at once.
            _matrixBrutLastEcho.put(region.getUniqueId(), System.currentTimeMillis());



            /**
             * Set the flag for trigger global checking and trigger the bluetoothService ranging
             */
            _currentRangingRegionsCheck = true;



            /**
             * If the thread is not running yet, start it
             */
            if (_thread == null) {
                logger.d(TAG, "Starting new processing thread");
                // Only one processing thread exists at a time. It is created on the first entry
                // and cleared in didExitRegion when no region remains.
                _thread = new RSiBeaconV2RunningThread(this);
                _thread.start();
            }
        }

        /**
         * Start the ranging component
         */
        try {
            // Ranging starts outside the lock, so the region buffer already exists when the first
            // range callback arrives.
            _beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            logger.w(TAG, "Error ranging region - " + region.getUniqueId(), e);
        }
    }


    /**
     * Region event from android beaconService
     * Exit from region and stop ranging
     */
    @Override
    public void didExitRegion(Region region) {
        if(_lstRegionsToListen.contains(region) == false) {
            logger.d(TAG, "Not concerned by region - " + region.getUniqueId());
            return;
        }

        logger.d(TAG, "Exit region - " + region.getUniqueId());


        /**
         * Stop ranging
         */
        try {
            _beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            logger.w(TAG, "Error ranging (exit) region - " + region.getUniqueId(), e);
        }


        /**
         * Then update internal buffers
         */
        synchronized (lock) {
            _matrixBrut.remove(region.getUniqueId());
            _matrixBrutLastEcho.remove(region.getUniqueId());


            // The thread stops only when no region is left in the matrix. A region already removed
            // by the purge counts as left.
            int nbRangingRegion = _matrixBrut.entrySet().size();
            if (_currentRangingRegionsCheck == true && nbRangingRegion <= 0) {
                logger.d(TAG, "Exit all concerned regions");
                _currentRangingRegionsCheck = false;


                if (_thread != null) {
                    logger.d(TAG, "Stopping processing thread");
                    _thread.requestStop();
                    _thread = null;
                }
            }
        }
    }


    /**
     * Call from the beaconService Core
     * Ranging beacon + store it using the beaconTransformer
     * Then call the datasource to trace the brut data
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        if(_lstRegionsToListen.contains(region) == false) {
            return;
        }

        // Callbacks for a region that has not been entered, or has been purged, are dropped, so
        // they cannot recreate its buffer.
        if(_matrixBrut.containsKey(region.getUniqueId()) == false){
            return;
        }

        logger.d(TAG, "Range region - " + region.getUniqueId() + " (" + collection.size() + " beacons)");




        /**
         * Verify if beacon transformer already exist
         */
        if(_transformer == null){
            synchronized (_transformerLock) {
                _transformer = new RSiBeaconV2BeaconTransformerDefault();
            }
        }



        /**
         * Exec the beaconTransformer for each obtained beacon
         */
        ArrayList<RSiBeaconV2Object> compilationForMatrix = null;
        synchronized (_transformerLock) {
            try {
                ArrayList<RSiBeaconV2Object> localCompilationData = new ArrayList<>();

                for (Beacon beacon : collection) {
                    /**
                     * Transform beacon into RSiBeaconV2Object if available
                     */
                    RSiBeaconV2Object tmpObject = _transformer.transform(beacon);
                    // Beacons the transformer rejects by returning null are skipped.
                    if (tmpObject == null) continue;
                    localCompilationData.add(tmpObject);
                }



                /**
                 * Sort elements by ascending range
                 */
                if (localCompilationData.size() > 0) {
                    Collections.sort(localCompilationData, new Comparator<RSiBeaconV2Object>() {
                        @Override
                        public int compare(RSiBeaconV2Object lhs, RSiBeaconV2Object rhs) {
                            if (lhs.range < rhs.range) return -1;
                            else if (lhs.range > rhs.range) return 1;
                            else return 0;
                        }
                    });

                    // This stays null when no beacon survives the transform or the transform
                    // throws. The matrix update then stores an empty list.
                    compilationForMatrix = localCompilationData;
                }
            }catch (Exception e){
                logger.w(TAG, "Error transform beacon collection", e);
            }
        }



        /**
         * Write into buffer
         * Also, we save the last time echo in the region (because sometimes do not use didExitRegion on android crash and ibeacon not detected anymore)
         * Then set the ranging flag
         */
        synchronized (lock) {
            try {
                updateMatrixForRegionUUID(region.getUniqueId(), compilationForMatrix);
            }catch(Exception e){
                logger.w(TAG, "Error updating matrix for region - " + region.getUniqueId(), e);
            }


            /**
             * Set the boolean flag to indicate that at least 1 region is in ranging mode
             */
            _currentRangingRegionsCheck = true;


            /**
             * Set the last time we receive data from the region
             */
            _matrixBrutLastEcho.put(region.getUniqueId(), System.currentTimeMillis());
        }




        /**
         * Try to trace it with a simple version of data result mapping
         */
        try {
            // The data source receives the raw collection, including beacons the transformer
            // rejected.
            _ds.RSiBeacon_traceBrutForRegion(region.getUniqueId(), collection);
        }catch(Exception e){
            logger.w(TAG, "Error tracing brut matrix for region - " + region.getUniqueId(), e);
        }
    }
    private void updateMatrixForRegionUUID(String regionUUID, ArrayList<RSiBeaconV2Object> localCompilationData) throws Exception {
        ArrayList tmpData = new ArrayList();
        tmpData.add(System.currentTimeMillis());
        // A ranging cycle with no usable beacon still records a pair with an empty list, so the
        // history keeps one pair per cycle.
        if(localCompilationData == null) {
            tmpData.add(new ArrayList<RSiBeaconV2Object>());
        }
        else {
            tmpData.add(localCompilationData);
        }


        /**
         * Append previous data and remove elements after limit of history
         */
        if(_matrixBrut.containsKey(regionUUID)){
            ArrayList prevData = _matrixBrut.get(regionUUID);
            if(prevData != null && prevData.size() > 0){
                // The new pair sits at the front and the previous history follows it, which keeps
                // the list ordered newest first.
                tmpData.addAll(prevData);
            }
        }

        // Keeps at most _historyNbOfCycle pairs. With the default 40, a full history of 80 entries
        // plus the new pair gives 82, so one oldest pair (the last two entries) is dropped to
        // return to 80.
        while(tmpData.size() > (_historyNbOfCycle * 2)){
            tmpData.remove((tmpData.size() - 1)); //last item is list position
            tmpData.remove((tmpData.size() - 1));
        }



        /**
         * Write it back to the matrix
         */
        _matrixBrut.put(regionUUID, tmpData);
    }


    public enum ExecuteStatus{
        UNKNOWN, RANGING
    }
    /**
     * This is the same interned "LOCK" instance as _transformerLock, so both synchronized blocks
     * exclude each other.
     */
    private String lock = "LOCK";






    /**
     * State changes are ignored. Only enter, exit and range events drive the buffers.
     */
    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }


    /**
     * callback from the Android BeaconService after being linked with the activity
     */
    @Override
    public void onBeaconServiceConnect() {
        logger.d(TAG, "onBeaconServiceConnect");

        try {
            // Second half of the start handshake. Monitoring begins here if the region list is
            // already set.
            finalizeStarting(true);
        }catch(Exception e){
            logger.w(TAG, "Error during finalize", e);
        }
    }
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        logger.d(TAG, "unbindService - " + serviceConnection.toString());
    }
    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        logger.d(TAG, "bindService - " + serviceConnection.toString());
        // Binding goes through the Application passed to start, so it needs start to have run.
        return _ctx.bindService(intent, serviceConnection, i);
    }
    @Override
    public Context getApplicationContext() {
        // This returns null until start has stored the Application.
        return _ctx;
    }



}
