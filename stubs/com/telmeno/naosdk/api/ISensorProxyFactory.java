/*
 * Local stand-in for the NAO SDK's ISensorProxyFactory (not the vendor's code): the plug-in type
 * through which the engine gets its sensors and wake lock (the first commit's LocationSensorFactory
 * implements it).
 */
package com.telmeno.naosdk.api;

import java.util.ArrayList;

public abstract class ISensorProxyFactory {

    public abstract ISensorProxy create(TSENSORTYPE sensorType, ISensorObserver observer);

    public abstract void bleResetEnabled(boolean state);

    public abstract void releaseWakelock(boolean forceRelease);

    public abstract void requestWakelock(boolean forceRequest);

    public abstract void setBLEDevicesScanFilter(ArrayList<String> deviceScanFilter);

    public abstract void setUuidMap(UuidMap uuidMap);
}
