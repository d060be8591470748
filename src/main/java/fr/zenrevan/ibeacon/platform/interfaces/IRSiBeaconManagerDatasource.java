package fr.zenrevan.ibeacon.platform.interfaces;

import com.google.gson.JsonObject;

import fr.zenrevan.ibeacon.platform.model.RSiBeaconCampaign;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

/**
 * The datasource for {@link fr.zenrevan.ibeacon.platform.service.RSiBeaconManager}.  It implements the communication
 * with the server and the sharing of datas between device.
 *
 */
public interface IRSiBeaconManagerDatasource {

    /**
     * This method is called when the service notify a warning or a information level log
     *
     * @param info log data
     * @throws Exception
     */
    void RSiBeacon_info(JsonObject info) throws Exception;

    /**
     * This method is called when the service detects that it can start to handle
     * iBeacon event.  This method should return a boolean to gives a green or red light
     * to the service :<br>
     * - true : service will actively scan beacon and notify for campaigns
     * - false : service just does nothing to conserve battery
     *
     * @return true if iBeacon can start
     * @throws Exception
     */
    boolean RSiBeacon_canStart();

    /**
     * This method is called when the service detects that it must refresh data
     * from server.  This method will be invoked in background and do not need to
     * use a new thread.
     *
     * @param override if true then remote campaign must override local campaign
     * @param reloadAll if true then forget i-beacon datas to reload all
     * @param target define to target only this campaignId
     * @param callback the caller implementation gives give feedback on downloaded data
     * @throws Exception
     */
    void RSiBeacon_reloadData(boolean override, boolean reloadAll, String target, IRSiBeaconManagerDatasourceCallback callback) throws Exception;

    /**
     * This method is called when the service detects a region transition (outside/inside).
     * This method will be invoked in background and do not need to
     * use a new thread.
     *
     * @param regionId id of the detected region
     * @param event the transition event
     * @throws Exception
     */
    void RSiBeacon_echoINOUTRegion(String regionId, String event) throws Exception;

    /**
     * This method is called when the service detects a list of iBeacons from
     * the same region.
     *
     * @param regionId id of the region
     * @param iBeaconList a list of i-beacon just in range
     * @throws Exception
     */
    void RSiBeacon_echoRange(String regionId, Collection<Beacon> iBeaconList) throws Exception;

    /**
     * This method is called when {@link fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_notifyServer#notifyServerWithMeta(JsonObject)}
     * is called from a Javascript
     *
     * @param meta data to send to the server
     * @param campaign a campaign which refers to the call
     * @throws Exception
     */
    void RSiBeacon_notifyServerWithMeta(JsonObject meta, RSiBeaconCampaign campaign, String sharedArea) throws Exception;

    /**
     * This method is called when {@link fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_notifyServer#notifyServerWithAnalytic_ViewPage(String)}
     * is called from a Javascript
     *
     * @param viewName value to send to the server
     * @throws Exception
     */
    void RSiBeacon_notifyServerWithAnalytic_ViewPage(String viewName) throws Exception;

    /**
     * This method is called when {@link fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_notifyServer#notifyServerWithAnalytic_Event(String, String, String)}
     * is called from a Javascript
     *
     * @param category value to send to the server
     * @throws Exception
     */
    void RSiBeacon_notifyServerWithAnalytic_Event(String category, String action, String label) throws Exception;
}
