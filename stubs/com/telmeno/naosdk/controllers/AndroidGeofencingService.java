/*
 * Local stand-in for the NAO SDK's AndroidGeofencingService (not the vendor's code). The stand-in
 * registers no OS geofence, so the device is never inside one.
 */
package com.telmeno.naosdk.controllers;

public class AndroidGeofencingService {

    public static boolean isInsideOSGeofence() {
        return false;
    }
}
