/*
 * Receives the outcome of a datasource reload: whether it notified, plus shared-area update
 * details.
 */
package fr.zenrevan.ibeacon.platform.interfaces;

import com.google.gson.JsonObject;

public interface IRSiBeaconManagerDatasourceCallback {

    public void callback(boolean notifyed, JsonObject sharedAreaUpdateInfo) throws Exception;

}
