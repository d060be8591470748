/*
 * Local stand-in for the NAO SDK's SensorEvent (not the vendor's code): what a sensor tells its
 * SensorEventListeners.
 */
package com.telmeno.models;

public class SensorEvent {
}
