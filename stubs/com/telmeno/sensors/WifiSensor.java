/*
 * Local stand-in for the NAO SDK's WifiSensor (not the vendor's code): when started it reports the
 * number of access points in the system's last Wi-Fi scan results.
 */
package com.telmeno.sensors;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiManager;

import com.telmeno.models.WifiApsEvent;
import com.telmeno.naosdk.api.ISensorObserver;

public class WifiSensor extends Sensor {

    public WifiSensor(ContextWrapper context, ISensorObserver observer, boolean scanOnly) {
        super(context, observer);
    }

    @Override
    protected void onStart() {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }
        try {
            notifyListeners(new WifiApsEvent(wifi.getScanResults().size()));
        } catch (SecurityException e) {
            com.telmeno.helpers.Log.alwaysWarn(getClass().getName(), "No Wi-Fi scan results: " + e.getMessage());
        }
    }
}
