/*
 * Shows a local notification when a beacon script asks for one, and reports it. sendNotification
 * first sends a "kle_p" analytics event, carrying the optional id and meta, through
 * notifyServerWithMeta, and records a capping print for the id. It then builds a DeepLink from url
 * with the subtype, the meta label, the id and the meta. Next it shows the notification titled
 * with the app name, then logs a click event. _sendNotification is the wrapper called from script:
 * it converts the five arguments, logs any failure and rethrows it.
 */
package fr.zenrevan.chorus.services;

import android.util.Log;

import com.google.gson.JsonObject;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_capping;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_notifyServer;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_xxx;

import timber.log.Timber;

public class JSMethod_sendNotification extends JSMethod_xxx {

    private ChorusiBeaconManager beaconManager = null;

    public JSMethod_sendNotification(ChorusiBeaconManager beaconManager) {
        this.beaconManager = beaconManager;
    }

    public void sendNotification(String id, String subtype, String icon, String url, JsonObject meta) throws Exception {
        // A null subtype returns before any analytics, capping or notification takes place.
        if (subtype == null) return;

        JsonObject analyticsObj = new JsonObject();
        analyticsObj.addProperty("tp", "kle_p");
        if (id != null)
            analyticsObj.addProperty("id", id);
        if (meta != null)
            analyticsObj.add("meta", meta);
        Log.d("BEACON", "BEACON - Analytic : send kle_p");
        JSMethod_notifyServer m = new JSMethod_notifyServer(beaconManager.getManagerDatasource(), beaconManager.getSharedAreaDatasource(), null);
        m.notifyServerWithMeta(analyticsObj);

        // Capping is recorded only when an id is present. Without an id, no print is counted.
        if (id != null) {
            JSMethod_capping methodCapping = new JSMethod_capping(beaconManager.getSharedAreaDatasource());
            methodCapping.print(id);
        }

        // Prepare deep link
        DeepLink deepLink = DeepLink.fromUrl(url);

        // The label is set only when meta has a primitive "label", otherwise it is null. For
        // example, {"label":5} gives "5".
        String label = meta != null && meta.has("label") && meta.get("label").isJsonPrimitive() ? meta.get("label").getAsString() : null;
        deepLink.setMessage(subtype);
        deepLink.setParam1(label);
        deepLink.setParam2(id);
        deepLink.setParamHash(meta);
        // The deep link is marked as coming from a beacon before it is handed to showNotification.
        deepLink.setFromBeacon();

        // Create the notification
        beaconManager.showNotification(beaconManager.getApplicationContext().getResources().getString(R.string.app_name), subtype, deepLink);

        // The click is logged after the notification call, using subtype as the LABEL value.
        AnalyticsUtils.getInstance().click(AnalyticsUtils.KLATClick.KLATClick_Notification_ibeacon_LABEL_SHOWYES, AnalyticsUtils.buildParam("LABEL", subtype));
    }


    private void _sendNotification(String subtype, String value2, String value3, String url, Object meta) throws Exception {
        try {
            // The arguments are passed by position: the first becomes id, the second subtype, the
            // third icon, then url and meta. meta must be a JsonObject or null, otherwise the cast
            // throws.
            this.sendNotification(
                JSMethod_xxx.convertFromJSString(subtype),
                JSMethod_xxx.convertFromJSString(value2),
                JSMethod_xxx.convertFromJSString(value3),
                JSMethod_xxx.convertFromJSString(url),
                (JsonObject) JSMethod_xxx.convertFromJSObject(meta)
            );
        } catch (Exception e) {
            // The error is logged and then rethrown, so the caller still sees the failure.
            Timber.e(e, "Error ");
            throw e;
        }
    }

    // ----- PUBLIC

    @Override
    public String[] getMethodName() {
        return new String[]{"_sendNotification", "sendNotification"};
    }

    @Override
    public Class[][] getParamaters() {
        return new Class[][]{
                new Class[]{String.class, String.class, String.class, String.class, Object.class},
        };
    }
}
