/*
 * Local stand-in for the NAO SDK's SensorEventListener (not the vendor's code).
 */
package com.telmeno.models;

public interface SensorEventListener {

    void onSensorEvent(SensorEvent event);

    void onLoggerStateChanged(boolean state);
}
