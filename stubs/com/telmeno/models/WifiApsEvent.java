/*
 * Local stand-in for the NAO SDK's WifiApsEvent (not the vendor's code): the number of Wi-Fi
 * access points seen.
 */
package com.telmeno.models;

public class WifiApsEvent extends SensorEvent {

    private final int apCount;

    public WifiApsEvent(int apCount) {
        this.apCount = apCount;
    }

    public int getApCount() {
        return apCount;
    }
}
