/*
 * Local stand-in for the NAO SDK's BleSensor43 (not the vendor's code): the Bluetooth LE sensor of
 * Android 4.3 and later; available when the device has Bluetooth LE.
 */
package com.telmeno.sensors;

import android.bluetooth.BluetoothAdapter;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;

import com.telmeno.naosdk.api.ISensorObserver;

public class BleSensor43 extends BleSensor {

    public BleSensor43(ContextWrapper context, ISensorObserver observer) {
        super(context, observer);
    }

    @Override
    public boolean isAvailable() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && BluetoothAdapter.getDefaultAdapter() != null;
    }
}
