/*
 * Local stand-in for the NAO indoor-location SDK's NAOLocationListener (not the vendor's code;
 * the NAO SDK is not served by Maven Central): what a NAOLocationHandle reports.
 */
package com.telmeno.naosdk.api.external;

import android.location.Location;

public interface NAOLocationListener {

    void onLocationChanged(Location location);

    void onLocationStatusChanged(TNAOFIXSTATUS status);

    void onEnterSite(String siteName);

    void onExitSite(String siteName);

    void onError(NAOERRORCODE errorCode, String message);
}
