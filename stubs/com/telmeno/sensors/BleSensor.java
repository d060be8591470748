/*
 * Local stand-in for the NAO SDK's BleSensor (not the vendor's code): a Bluetooth LE sensor keeps
 * the scan filter, UUID map and reset setting the engine gives it.
 */
package com.telmeno.sensors;

import android.content.ContextWrapper;

import com.telmeno.naosdk.api.ISensorObserver;
import com.telmeno.naosdk.api.UuidMap;

import java.util.ArrayList;

public abstract class BleSensor extends Sensor {

    protected ArrayList<String> scanFilter = new ArrayList<>();
    protected UuidMap uuidMap;
    protected boolean bleReset = false;

    BleSensor(ContextWrapper context, ISensorObserver observer) {
        super(context, observer);
    }

    public abstract boolean isAvailable();

    public void setScanFilter(ArrayList<String> scanFilter) {
        this.scanFilter = new ArrayList<>(scanFilter);
    }

    public void setUuidMap(UuidMap uuidMap) {
        this.uuidMap = uuidMap;
    }

    public void setBleReset(boolean bleReset) {
        this.bleReset = bleReset;
    }
}
