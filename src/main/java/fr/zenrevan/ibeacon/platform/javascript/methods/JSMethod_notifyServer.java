/*
 * Relays campaign script calls to the datasource: a metadata notification that carries the
 * campaign and the shared area's notify values, and two analytics calls that pass their strings
 * through unchanged. Each public method throws when no datasource was supplied. The underscore
 * variants convert their JS arguments first and then call the public method.
 */
package fr.zenrevan.ibeacon.platform.javascript.methods;

import com.google.gson.JsonObject;

import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.model.RSiBeaconCampaign;

/**
 * This class implements methods to communicate with campaign owner.
 *
 */
public class JSMethod_notifyServer extends JSMethod_xxx {

    /**
     * Shared area whose values are sent along with notifications.
     */
    private IRSiBeaconSharedArea sharedArea = null;

    /**
     * Current datasource to use to notify data.
     */
    private IRSiBeaconManagerDatasource datasource = null;

    /**
     * Current campaign to use to create campaign info.
     */
    private RSiBeaconCampaign campaign = null;

    // -- Ctor

    /**
     * Constructor.
     *
     * @param dts Datasource
     * @param sa Shared Area
     * @param camp Campaign
     */
    public JSMethod_notifyServer(IRSiBeaconManagerDatasource dts, IRSiBeaconSharedArea sa, RSiBeaconCampaign camp) {
        super();
        datasource = dts;
        sharedArea = sa;
        campaign = camp;
    }

    /**
     * Passes null as the shared-values string when there is no shared area. Otherwise it sends
     * whatever RSiBeacon_sharedAreaGetNotifyValuesForBackend returns at the moment of the call.
     */
    public void notifyServerWithMeta(JsonObject meta) throws Exception {
        if (datasource == null) {
            throw new Exception("DataSource is not available");
        }
        String shared_values = null;
        // --Get shared area data to send to the server if required
        if(sharedArea != null){
            shared_values = sharedArea.RSiBeacon_sharedAreaGetNotifyValuesForBackend();
        }
        // Neither this method nor its JS wrapper checks meta for null before it reaches the
        // datasource.
        datasource.RSiBeacon_notifyServerWithMeta(meta, campaign, shared_values);

    }

    // JS method
    private void _notifyServerWithMeta(Object meta) throws Exception {
        // The converted value must be a JsonObject or null, or the cast throws ClassCastException.
        JsonObject jobj = (JsonObject)convertFromJSObject(meta);
        notifyServerWithMeta(jobj);
    }

    /**
     * Only the datasource is involved here; the shared area and the campaign are not sent.
     */
    public void notifyServerWithAnalytic_ViewPage(String viewName) throws Exception {
        if (datasource == null) {
            throw new Exception("DataSource is not available");
        }
        datasource.RSiBeacon_notifyServerWithAnalytic_ViewPage(viewName);
    }

    private void _notifyServerWithAnalytic_ViewPage(String viewName) throws Exception {
        notifyServerWithAnalytic_ViewPage(convertFromJSString(viewName));
    }

    /**
     * The three strings are passed on in order with no null check here.
     */
    public void notifyServerWithAnalytic_Event(String category, String action, String label) throws Exception {
        if (datasource == null) {
            throw new Exception("DataSource is not available");
        }
        datasource.RSiBeacon_notifyServerWithAnalytic_Event(category, action, label);
    }

    private void _notifyServerWithAnalytic_Event(String category, String action, String label) throws Exception {
        notifyServerWithAnalytic_Event(convertFromJSString(category), convertFromJSString(action),
            convertFromJSString(label));
    }

    /**
     * Three name pairs, each lined up by position with a parameter-type array: one Object, one
     * String, then three Strings.
     */
    @Override
    public String[] getMethodName() {
        return new String[] {"_notifyServerWithMeta", "notifyServerWithMeta", "_notifyServerWithAnalytic_ViewPage",
            "notifyServerWithAnalytic_ViewPage", "_notifyServerWithAnalytic_Event",
            "notifyServerWithAnalytic_Event"};
    }

    @Override
    public Class<?>[][] getParamaters() {
        return new Class<?>[][] {new Class<?>[] {Object.class}, new Class<?>[] {String.class},
            new Class<?>[] {String.class, String.class, String.class},};
    }

}
