/*
 * Local stand-in for the NAO SDK's NAOSyncListener (not the vendor's code).
 */
package com.telmeno.naosdk.api.external;

public interface NAOSyncListener {

    void onSynchronizationSuccess();

    void onSynchronizationFailure(NAOERRORCODE errorCode, String message);
}
