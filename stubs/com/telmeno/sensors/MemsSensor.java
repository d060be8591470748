/*
 * Local stand-in for the NAO SDK's MemsSensor (not the vendor's code): kept and switched by
 * LocationSensorFactory; the stand-in engine reads no motion data.
 */
package com.telmeno.sensors;

import android.content.ContextWrapper;

import com.telmeno.naosdk.api.ISensorObserver;

public class MemsSensor extends Sensor {

    public MemsSensor(ContextWrapper context, ISensorObserver observer) {
        super(context, observer);
    }
}
