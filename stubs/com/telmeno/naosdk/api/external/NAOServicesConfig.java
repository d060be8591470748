/*
 * Local stand-in for the NAO SDK's NAOServicesConfig (not the vendor's code): the permissions a
 * NAOLocationHandle needs before start(), the location ones its position source uses.
 */
package com.telmeno.naosdk.api.external;

import android.Manifest;

public class NAOServicesConfig {

    public static final String[] BASIC_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
}
