package fr.zenrevan.ibeacon.platform.interfaces;

import com.google.gson.JsonObject;

/**
 * The shared area helps share notifying status and some key/value infos.  It exists
 * at global level (service) and at campaign level (local).
 * This objects should implements conversion methods following this pattern :
 * <pre>
 * public Boolean bool(Object o) = new Boolean((Boolean)o)
 * public Date    date(Object o) = new Date((long)o)
 * </pre>
 *
 */
public interface IRSiBeaconSharedArea {

    /**
     * Returns a value corresponding to a given key.
     *
     * @param key the key to use
     * @return a value, can be null
     */
    Object RSiBeacon_sharedAreaReadValue(String key) throws Exception;

    /**
     * Write a value corresponding to a given key.
     *
     * @param key the key to use
     * @param value the value to store
     * @return true if the value is not already set (transaction validation).  After
     * sharedArea update, call will return false
     * @throws Exception if the shared area is in a readonly mode
     */
    boolean RSiBeacon_sharedAreaWriteValue(String key, Object value) throws Exception;
    
    /**
     * Store a json object in the sharedArea
     * @param iBeaconServer the data to store
     * @throws Exception
     */
    boolean RSiBeacon_sharedAreaUpdate(JsonObject iBeaconServer) throws Exception;
    
    
    /**
     * Returns the shared area's update values as a string for the backend.
     */
    String RSiBeacon_sharedAreaGetUpdateValuesForBackend() throws Exception;

    
    /**
     * Returns the string that JSMethod_notifyServer passes as the sharedArea argument of
     * RSiBeacon_notifyServerWithMeta; it is sent with every meta notification.
     */
    String RSiBeacon_sharedAreaGetNotifyValuesForBackend() throws Exception;

}
