/*
 * Local stand-in for the NAO SDK's NAOSensorsListener (not the vendor's code): what the user must
 * switch on for the location to work.
 */
package com.telmeno.naosdk.api.external;

public interface NAOSensorsListener {

    void requiresCompassCalibration();

    void requiresWifiOn();

    void requiresBLEOn();

    void requiresLocationOn();
}
