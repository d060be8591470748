/*
 * Callbacks the beacon code needs from its host: a region list, a start gate, sync, JavaScript
 * sources, raw beacon traces, a shared key-value area and status reports. The helper's script
 * runners send errors through RSiBeacon_info as a JSON object with js_error and js_code fields.
 */
package fr.zenrevan.chorus.iBeaconV2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public interface RSiBeaconV2DatasourceProtocol {
	public JsonArray RSiBeacon_getRegionList() throws Exception;

	public boolean RSiBeacon_canStart();

	public void RSiBeacon_sync(String url_sync, boolean flush_before) throws Exception;

	public String RSiBeacon_getJSRun();

	public ArrayList<String> RSiBeacon_getJSForPrepareJSContext();

	public void RSiBeacon_traceBrutForRegion(String region_id, Collection<Beacon> c) throws Exception;

	public boolean RSiBeacon_sharedAreaWriteValue(String key, Object v_obj) throws Exception;
	public Object RSiBeacon_sharedAreaReadValue(String key) throws Exception;

	public void RSiBeacon_info(JsonObject status) throws Exception;


}
