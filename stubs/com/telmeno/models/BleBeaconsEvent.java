/*
 * Local stand-in for the NAO SDK's BleBeaconsEvent (not the vendor's code): the number of BLE
 * beacons seen.
 */
package com.telmeno.models;

public class BleBeaconsEvent extends SensorEvent {

    private final int beaconCount;

    public BleBeaconsEvent(int beaconCount) {
        this.beaconCount = beaconCount;
    }

    public int getBeaconCount() {
        return beaconCount;
    }
}
