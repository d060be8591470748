/*
 * Local stand-in for the NAO SDK's LoggerNaoLocationListener (not the vendor's code): receives the
 * numbers of Wi-Fi access points and BLE beacons the sensors see.
 */
package com.telmeno.naosdk.api;

public interface LoggerNaoLocationListener {

    void NotifyWifiAPsNumberUpdate(int count);

    void NotifyBleBeaconsNumberUpdate(int count);
}
