/*
 * Builds and caches one instance of each sensor kind (Wi-Fi, BLE, MEMS, magneto, Locos) and hands
 * them out as sensor proxies by TSENSORTYPE. When a sensor already exists, only its observer is
 * swapped. Sensors are created either by create or by applyLoggerSettings through initSensors, and
 * both paths fill the same fields, so whichever runs first decides how each sensor is constructed.
 * The factory registers itself as a listener on the Wi-Fi and BLE sensors and forwards their
 * access-point and beacon counts to the location listener. It also routes wake-lock requests to
 * NaoServiceManager, gated on the geofence state, and passes BLE scan filters and UUID maps to the
 * BLE sensor when one exists.
 */
package com.telmeno.naosdk.managers;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telmeno.helpers.Log;
import com.telmeno.models.BleBeaconsEvent;
import com.telmeno.models.SensorEvent;
import com.telmeno.models.SensorEventListener;
import com.telmeno.models.WifiApsEvent;
import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.ISensorProxy;
import com.telmeno.naosdk.api.ISensorProxyFactory;
import com.telmeno.naosdk.api.LoggerNaoLocationListener;
import com.telmeno.naosdk.api.TSENSORTYPE;
import com.telmeno.naosdk.api.UuidMap;
import com.telmeno.naosdk.controllers.AndroidGeofencingService;
import com.telmeno.sensors.BleSensor;
import com.telmeno.sensors.BleSensor43;
import com.telmeno.sensors.LocosSensor;
import com.telmeno.sensors.MagnetoSensor;
import com.telmeno.sensors.MemsSensor;
import com.telmeno.sensors.WifiSensor;

import java.util.ArrayList;

/**
 * Implements the factory interface to build new instances of Sensor Proxies (based on TSENSORTYPE).
 *
 */
public class LocationSensorFactory extends ISensorProxyFactory implements SensorEventListener
{

    /** The Bluetooth LE sensor. */
    protected BleSensor bleSensor;
    /** The Wi-Fi sensor. */
    protected WifiSensor wifiSensor;
    /** The Mems sensor. */
    protected MemsSensor memsSensor;
    /** The Magneto sensor. */
    protected MagnetoSensor magnetoSensor;
    /** The Locos sensor. */
    protected LocosSensor locosSensor;

    /**
     * Receives the Wi-Fi access-point and BLE beacon counts from onSensorEvent; while it is null,
     * those counts are dropped.
     */
    private LoggerNaoLocationListener locationListener;

    /** The android context. */
    private ContextWrapper context;

    /**
     * Held while an event is dispatched, so concurrent sensor callbacks forward their counts one
     * at a time.
     */
    private Object lock = new Object();

    /**
     * Instantiates a new location sensor factory.
     * 
     * @param context
     *            the app context
     */
    public LocationSensorFactory(ContextWrapper context)
    {
        // Only stores the context; no sensor exists until create or applyLoggerSettings runs.
        this.context = context;
    }

    /**
     * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted, checked on the application context; if
     * either is missing, BLE is not started.
     */
    private boolean hasBluetoothPermission(ContextWrapper wrapper)
    {
        int result = wrapper.getApplicationContext().checkCallingOrSelfPermission("android.permission.BLUETOOTH");
        int result2 = wrapper.getApplicationContext().checkCallingOrSelfPermission("android.permission.BLUETOOTH_ADMIN");

        return (result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true only with permissions granted, API 18 or higher, and a sensor that reports
     * itself available. bleSensor is assigned before the availability check and reset to null
     * when the sensor reports itself unavailable.
     */
    private boolean startBleSensor(ContextWrapper wrapper,ISensorObserver scannerListener)
    {
        boolean bleSensorAvailable = false;
        if (!hasBluetoothPermission(wrapper))
        {
            Log.alwaysWarn(getClass().getName(),"BLUETOOTH permission not granted to the given package ...");
            return bleSensorAvailable;
        }

        // API 18 is the lowest level that gets a BLE sensor; below it bleSensor stays as it was
        // and false is returned.
        if (Build.VERSION.SDK_INT >= 18)
        {
            Log.alwaysWarn(getClass().getName(),"Device on version >= 4.3  -> Create BleSensor43");
            bleSensor = new BleSensor43(wrapper, scannerListener);
            if (!bleSensor.isAvailable())
            {
                Log.alwaysWarn(getClass().getName(), "BlueTooth LE not suported for this device: "+Build.MODEL);
                bleSensor = null;
            }
            else
            {
                bleSensorAvailable = true;
            }
        }
        else
        {
            Log.alwaysWarn(getClass().getName(), "BlueTooth not started for this android version : "+Build.VERSION.SDK_INT);
        }

        return bleSensorAvailable;

    }

    /**
     * Fills only the fields that are still null, each with no observer, so sensors already made by
     * create keep their observers. MEMS is built before magneto because the magneto constructor
     * receives memsSensor, which is therefore non-null here.
     */
    private void initSensors()
    {
        //initialize all sensors
        if (wifiSensor == null)
        {
            wifiSensor = new WifiSensor(context, null, false);
            wifiSensor.addListener(this);
        }
        if (bleSensor == null)
        {
            // If BLE cannot start, bleSensor stays null and the next call tries again.
            if(startBleSensor(context,null))
            {
                bleSensor.addListener(this);
            }
        }
        if (memsSensor == null)
        {
            memsSensor = new MemsSensor(context, null);
        }
        if (locosSensor == null)
        {
            locosSensor = new LocosSensor(context, null);
        }
        if (magnetoSensor == null)
        {
            magnetoSensor = new MagnetoSensor(context, memsSensor);
        }
    }

    /**
     * Null until BLE has started, and null again when the device reports BLE unavailable.
     */
    public BleSensor getBleSensor(){
        return bleSensor;
    }

    /**
     * Stops each sensor that exists but keeps the fields set, so later create or
     * applyLoggerSettings calls reuse the stopped instances instead of building new ones.
     */
    public void stopSensors()
    {
        if (wifiSensor != null)
        {
            Log.alwaysWarn(getClass().getName(),"quit wifi sensor  .....");
            wifiSensor.stop();
        }

        if (bleSensor != null)
        {
            Log.alwaysWarn(getClass().getName(),"quit ble sensor  .....");
            bleSensor.stop();
        }

        if (locosSensor != null)
        {
            Log.alwaysWarn(getClass().getName(),"quit osloc sensor  .....");
            locosSensor.stop();
        }

        if (memsSensor != null)
        {
            Log.alwaysWarn(getClass().getName(),"quit mems sensor  .....");
            memsSensor.stop();
        }

        if (magnetoSensor != null)
        {
            Log.alwaysWarn(getClass().getName(),"quit mems magneto sensor  .....");
            magnetoSensor.stop();
        }

    }

    //SensorEventListener interface implementation

    @Override
    public void onSensorEvent(SensorEvent event)
    {
        synchronized (lock)
        {
            // Classes are compared exactly, so a subclass of WifiApsEvent or BleBeaconsEvent is
            // not forwarded, and any other event type is ignored.
            if(event.getClass() == WifiApsEvent.class)
            {
                int aps_count=((WifiApsEvent)event).getApCount();
                if (locationListener!=null)locationListener.NotifyWifiAPsNumberUpdate(aps_count);
            }

            else if (event.getClass() == BleBeaconsEvent.class)
            {
                int beacons_count=((BleBeaconsEvent)event).getBeaconCount();
                if (locationListener!=null)locationListener.NotifyBleBeaconsNumberUpdate(beacons_count);
            }
        }


    }

    /**
     * Passing null stops count forwarding from the next event on.
     */
    public void setLocationListener(LoggerNaoLocationListener locationListener)
    {
        this.locationListener=locationListener;
    }

    /**
     * Logger state changes are ignored by this factory.
     */
    @Override
    public void onLoggerStateChanged(boolean b)
    {

    }

    /**
     * Ensures the sensors exist through initSensors, then starts or stops each one: state 0 goes
     * with the start log and 1 with the stop log. A sensor that is still null, such as BLE on a
     * device without it, is skipped. For example, applyLoggerSettings(true, false, true, false)
     * starts Wi-Fi, MEMS and magneto and stops BLE and Locos.
     */
    public void applyLoggerSettings(boolean wifiState ,boolean bleState,boolean memsState,boolean locosState)
    {
        //initialize sensors
        initSensors();
        if (wifiSensor != null && wifiState)
        {
            wifiSensor.setState(0, 1);
            Log.alwaysWarn(getClass().getName(), "Starting wifi sensors from logger .....");
        }
        else if (wifiSensor != null && !wifiState)
        {
            wifiSensor.setState(1, 1);
            Log.alwaysWarn(getClass().getName(), "Stoping wifi sensors from logger .....");
        }

        if (bleSensor != null && bleState)
        {
            bleSensor.setState(0, 1);
            Log.alwaysWarn(getClass().getName(), "Starting ble sensors from logger .....");
        }
        else if (bleSensor != null && !bleState)
        {
            bleSensor.setState(1, 1);
            Log.alwaysWarn(getClass().getName(), "Stoping ble sensors from logger .....");
        }

        //locos
        if (locosSensor != null && locosState)
        {
            locosSensor.setState(0, 1);
            Log.alwaysWarn(getClass().getName(), "Starting locos sensors from logger .....");
        }
        else if (locosSensor != null && !locosState)
        {
            locosSensor.setState(1, 1);
            Log.alwaysWarn(getClass().getName(), "Stoping locos sensors from logger .....");
        }
        //mems
        if (memsSensor != null && memsState)
        {
            memsSensor.setState(0, 1);
            Log.alwaysWarn(getClass().getName(), "Starting mems sensors from logger .....");
        }
        else if (memsSensor != null && !memsState)
        {
            memsSensor.setState(1, 1);
            Log.alwaysWarn(getClass().getName(), "Stoping mems sensors from logger .....");
        }
        //magneto
        if (magnetoSensor != null && memsState)
        {
            // Magneto has no flag of its own; it starts and stops with memsState.
            magnetoSensor.setState(0, 1);
            Log.alwaysWarn(getClass().getName(), "Starting mems magneto sensors from logger .....");
        }
        else if (magnetoSensor != null && !memsState)
        {
            magnetoSensor.setState(1, 1);
            Log.alwaysWarn(getClass().getName(), "Stoping mems magneto sensors from logger .....");
        }
    }

    /**
     * Does nothing until a BLE sensor exists, and the setting is not kept for a sensor created
     * later.
     */
    @Override
    public void bleResetEnabled(boolean state)
    {
        if(bleSensor != null)
        {
            bleSensor.setBleReset(state);
        }
    }

    /**
     * Returns the cached sensor for the type, creating it on first request; an existing sensor
     * only has its observer replaced, so each type has at most one instance shared by all callers.
     * Returns null for an unknown type or when BLE cannot start.
     */
    @Override
    public ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver listener)
    {
        ISensorProxy ret = null;
        Log.restricted(getClass().getName(), "Create ISensorProxy from native : "+sensorType);
        switch (sensorType)
        {
            case WIFI:
                if (wifiSensor == null)
                {
                    wifiSensor = new WifiSensor(context, listener, false);
                }
                else
                {
                    wifiSensor.setObserver(listener);
                }
                // Registered on both new and reused Wi-Fi sensors so their access-point counts
                // reach onSensorEvent.
                wifiSensor.addListener(this);
                ret = wifiSensor;
                break;

            case BLE:
                if (bleSensor == null)
                {
                    // On failure both ret and the field stay null, so a later BLE request repeats
                    // the permission and availability checks.
                    if(startBleSensor(context,listener))
                    {
                        bleSensor.addListener(this);
                        ret = bleSensor;
                    }

                }
                else {
                    bleSensor.setObserver(listener);
                    ret = bleSensor;
                    bleSensor.addListener(this);
                }
                break;

            case MEMS:
                if (memsSensor == null)
                {
                    memsSensor = new MemsSensor(context, listener);
                }
                else
                {
                    memsSensor.setObserver(listener);
                }
                ret = memsSensor;
                break;

            case LOCOS:
                if (locosSensor == null)
                {
                    locosSensor = new LocosSensor(context, listener);
                }
                else
                {
                    locosSensor.setObserver(listener);
                }
                ret = locosSensor;
                break;


            case MEMS_MAGNETO:
                if (magnetoSensor == null)
                {
                    // A new magneto sensor receives memsSensor, which is null if MEMS was never
                    // created, and not the listener. The listener is set right after.
                    magnetoSensor = new MagnetoSensor(context, memsSensor);
                    magnetoSensor.setObserver(listener);
                }
                else
                {
                    magnetoSensor.setObserver(listener);
                }
                ret = magnetoSensor;
                break;
            // Unhandled types fall through with ret still null.
            default:
                Log.alwaysWarn(getClass().getName(), "sensorType problem ...");
                break;

        }

        return ret;
    }

    /**
     * When forceRelease is false, the wake lock is released whatever the geofence state.
     */
    @Override
    public void releaseWakelock(boolean forceRelease)
    {
        //with the flag set, the wake lock is kept while inside an OS geofence
        if(!forceRelease || !AndroidGeofencingService.isInsideOSGeofence())
        {
            NaoServiceManager.releaseWakeLock();
        }
    }

    /**
     * When forceRequest is false, the wake lock is acquired whatever the geofence state, using the
     * application context.
     */
    @Override
    public void requestWakelock(boolean forceRequest)
    {
        //with the flag set, the wake lock is only acquired inside an OS geofence
        if(!forceRequest || AndroidGeofencingService.isInsideOSGeofence())
        {
            NaoServiceManager.acquireWakeLock(context.getApplicationContext());
        }
    }

    /**
     * Dropped when no BLE sensor exists, so a filter set before BLE starts does not reach a sensor
     * created later. The list must be non-null when a sensor does exist, since its size is logged
     * first.
     */
    @Override
    public void setBLEDevicesScanFilter(ArrayList<String> deviceScanFilter)
    {
        if (bleSensor != null)
        {
            Log.alwaysWarn("SCANFILTER", "size: "+deviceScanFilter.size());
            bleSensor.setScanFilter(deviceScanFilter);
        }

    }

    /**
     * As with the scan filter, the map is applied only to an existing BLE sensor and is not kept
     * for one created later.
     */
    @Override
    public void setUuidMap(UuidMap uuidMap)
    {
        if (bleSensor != null)
        {
            bleSensor.setUuidMap(uuidMap);
        }

    }
}
