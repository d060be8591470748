/*
 * Local stand-in for the NAO SDK's MagnetoSensor (not the vendor's code): the compass, built on
 * the motion sensor; kept and switched by LocationSensorFactory.
 */
package com.telmeno.sensors;

import android.content.ContextWrapper;

public class MagnetoSensor extends Sensor {

    public MagnetoSensor(ContextWrapper context, MemsSensor memsSensor) {
        super(context, null);
    }
}
