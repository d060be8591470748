/*
 * Local stand-in for the NAO SDK's LocosSensor (not the vendor's code): kept and switched by
 * LocationSensorFactory; the stand-in engine reads no motion or location data.
 */
package com.telmeno.sensors;

import android.content.ContextWrapper;

import com.telmeno.naosdk.api.ISensorObserver;

public class LocosSensor extends Sensor {

    public LocosSensor(ContextWrapper context, ISensorObserver observer) {
        super(context, observer);
    }
}
