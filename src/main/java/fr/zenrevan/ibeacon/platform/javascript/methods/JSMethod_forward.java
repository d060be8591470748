/*
 * Lets campaign scripts hand an event to the native app. forwardToNativeMethod builds an Intent
 * whose action is the given name, packs the caller's meta with the campaign's iBeacon context,
 * matrix, campaign meta and execute status as JSON strings, and sends it through
 * LocalBroadcastManager. The static getters are the receiving side: they read those same extras
 * back and fall back to defaults instead of throwing. Everything sent comes from the state
 * captured in the constructor, so one instance serves a single campaign execution.
 */
package fr.zenrevan.ibeacon.platform.javascript.methods;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zenrevan.ibeacon.platform.model.RSiBeaconCampaign;
import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;
import fr.zenrevan.ibeacon.platform.utils.Logger;

/**
 * This class easies the JS pipe and the sharedArea.
 *
 */
public class JSMethod_forward extends JSMethod_xxx {

    private static final Logger logger = Logger.getInstance();

    /**
     * Current context to use to share data. If this context is not set, the current
     * native application will not WORK
     */
    private Context context = null;

    /**
     * iBeacon ctx stored information
     */
    private JsonArray iARRAY = null;

    /**
     * iBeacon ctx stored information
     */
    private JsonObject iCTX = null;

    /**
     * @see fr.zenrevan.ibeacon.platform.service.RSiBeaconManager.ExecuteStatus
     */
    private RSiBeaconManager.ExecuteStatus status = RSiBeaconManager.ExecuteStatus.UNKNOWN;

    /**
     * Referer campaign
     */
    private RSiBeaconCampaign campaign = null;

    /**
     * All five values are stored as given. forwardToNativeMethod later calls toString on the
     * context and matrix and getMeta on the campaign, so those must be non-null for a forward to
     * succeed.
     */
    public JSMethod_forward(
      Context ctx,
      JsonObject iBeaconContext,
      JsonArray iBeaconMatrix,
      RSiBeaconManager.ExecuteStatus exeStatus,
      RSiBeaconCampaign campaign) {
        super();
        context = ctx;
        iCTX = iBeaconContext;
        iARRAY = iBeaconMatrix;
        status = exeStatus;
        this.campaign = campaign;
    }

    // -- Specific method

    private void _forwardToNativeMethod(String methodName, Object dataSent) throws Exception {
        // The converted data must be a JsonObject or null; anything else fails the cast with
        // ClassCastException before any broadcast is sent.
        forwardToNativeMethod(convertFromJSString(methodName), (JsonObject)convertFromJSObject(dataSent));
    }

    public void forwardToNativeMethod(String methodName, JsonObject json) throws Exception {
        // A null name returns quietly and sends nothing.
        if(methodName == null){
            return;
        }
        
        Intent intent = new Intent(methodName);
        intent.addCategory("ibeacon_service_broadcast");
        // A null meta is sent as "{}", so receivers always see an object string.
        if (json == null) {
            intent.putExtra("meta", new JsonObject().toString());
        }
        else {
            intent.putExtra("meta", json.toString());
        }

        intent.putExtra("iBeaconContext", iCTX.toString());
        intent.putExtra("iBeaconMatrix", iARRAY.toString());
        // Campaign meta gets the same "{}" fallback.
        if (campaign.getMeta() == null) {
            intent.putExtra("iBeaconCampaignMeta", new JsonObject().toString());
        }
        else {
            intent.putExtra("iBeaconCampaignMeta", campaign.getMeta().toString());
        }
        // The status is sent as the text from JSMethod_iBeaconExecuteStatus, such as "range" for
        // RANGING.
        intent
          .putExtra("iBeaconExecuteStatus", new JSMethod_iBeaconExecuteStatus(status).iBeaconExecuteStatus());

        // Delivery stays within the process. A receiver must register through
        // LocalBroadcastManager with a filter holding this action and the
        // ibeacon_service_broadcast category to get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * Returns an empty JsonObject when the intent has no extras, or when the extra is missing,
     * empty, unparsable or not an object, since each of these ends in the else branch or the
     * catch.
     */
    private static JsonObject getJsonObjectFromIntent(Intent intent, String dataName) {
        JsonObject meta = null;
        try {
            String metaJSON = intent.getExtras().getString(dataName);
            if (metaJSON != null && !metaJSON.equalsIgnoreCase("")) {
                JsonElement jel = new JsonParser().parse(metaJSON);
                if (jel instanceof JsonObject) {
                    meta = (JsonObject)jel;
                }
                else {
                    // Thrown only to reach the catch below, which logs a warning and substitutes
                    // an empty object; for example "[1]" yields {}.
                    throw new Exception("Result for " + dataName + " is not a JsonObject :"
                        + jel.getClass().getName());
                }
            }
            else {
                meta = new JsonObject();
            }
        } catch (Exception ex) {
            logger.w("FORWARD", "Error parse data from Intent :" + ex.getLocalizedMessage());
            meta = new JsonObject();
        }
        return meta;
    }

    /**
     * Works like getJsonObjectFromIntent but for arrays: any failure or non-array content yields
     * an empty JsonArray.
     */
    private static JsonArray getJsonArrayFromIntent(Intent intent, String dataName) {
        JsonArray meta = null;
        try {
            String metaJSON = intent.getExtras().getString(dataName);
            if (metaJSON != null && !metaJSON.equalsIgnoreCase("")) {
                JsonElement jel = new JsonParser().parse(metaJSON);
                if (jel instanceof JsonArray) {
                    meta = (JsonArray)jel;
                }
                else {
                    throw new Exception("Result for " + dataName + " is not a JsonArray :"
                        + jel.getClass().getName());
                }
            }
            else {
                meta = new JsonArray();
            }
        } catch (Exception ex) {
            logger.w("FORWARD", "Error parse data from Intent :" + ex.getLocalizedMessage());
            meta = new JsonArray();
        }
        return meta;
    }

    /**
     * Unlike the JSON getters, this returns null rather than a default for a missing, empty or
     * unreadable extra.
     */
    private static String getStringFromIntent(Intent intent, String dataName) {
        try {
            String result =  intent.getExtras().getString(dataName);
            if(result == null || result.equalsIgnoreCase("")){
                return null;
            }
            return result;
        } catch (Exception ex) {
            logger.w("FORWARD", "Error parse data from Intent :" + ex.getLocalizedMessage());
            return null;
        }
    }

    public static JsonObject getIBeaconForwardMetaFromIntent(Intent intent) {
        return getJsonObjectFromIntent(intent, "meta");
    }

    public static JsonObject getIBeaconContextFromIntent(Intent intent) {
        return getJsonObjectFromIntent(intent, "iBeaconContext");
    }

    public static JsonArray getIBeaconMatrixFromIntent(Intent intent) {
        return getJsonArrayFromIntent(intent, "iBeaconMatrix");
    }

    public static JsonObject getIBeaconCampaignMetaFromIntent(Intent intent) {
        return getJsonObjectFromIntent(intent, "iBeaconCampaignMeta");
    }

    public static String getIBeaconExecuteStatusFromIntent(Intent intent) {
        return getStringFromIntent(intent, "iBeaconExecuteStatus");
    }

    // -- Attached

    @Override
    public String[] getMethodName() {
        return new String[] {"_forwardToNativeMethod", "forwardToNativeMethod"};
    }

    @Override
    public Class<?>[][] getParamaters() {
        return new Class<?>[][] {new Class<?>[] {String.class, Object.class},};
    }

}
