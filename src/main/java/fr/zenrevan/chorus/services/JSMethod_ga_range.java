/*
 * Keeps a per-session record, under the shared-area key "ga_current", of which range entries have
 * already been reported. It sends a "kle_r" analytics event to the server only for entries not yet
 * in that record. A state of "exit" clears the record, so the same entries are reported again on
 * the next range. Otherwise each entry's "id" is checked against the record, and unseen entries
 * are marked true and collected. The collected entries are sent through notifyServerWithMeta, then
 * the record is written back.
 */
package fr.zenrevan.chorus.services;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_notifyServer;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_xxx;

public class JSMethod_ga_range extends JSMethod_xxx {

    private IRSiBeaconSharedArea sharedArea = null;
    private IRSiBeaconManagerDatasource dataSource = null;

    private AnalyticsUtils  analyticsUtil;

    public JSMethod_ga_range(AnalyticsUtils analyticsUtil, IRSiBeaconSharedArea sharedArea, IRSiBeaconManagerDatasource dataSource) {
                this.analyticsUtil = analyticsUtil;
        this.sharedArea = sharedArea;
        this.dataSource = dataSource;
    }

    public void ga_range(String state, JsonArray content) throws Exception {
        // Both dependencies are checked before the state is read, so even an "exit" throws when
        // either one is null.
        if ( sharedArea == null ) { throw new Exception("SharedArea is not available"); }
        if ( dataSource == null ) { throw new Exception("DataSource is not available"); }

        // The match ignores case, so "EXIT" also clears the record. A null state throws
        // NullPointerException.
        if ( state.equalsIgnoreCase("exit") ) {
            sharedArea.RSiBeacon_sharedAreaWriteValue("ga_current", null);
            Log.d("BEACON", "BEACON - Range : Suppression de ga_current");
        } else {
            // With any state other than exit and null content, nothing is sent and ga_current is
            // left as it was.
            if ( content != null ) {
                // The cast assumes the stored value is a JsonObject. After an exit the value is
                // null and the record starts empty.
                JsonObject currentRange = (JsonObject) sharedArea.RSiBeacon_sharedAreaReadValue("ga_current");
                if ( currentRange == null ) { currentRange = new JsonObject(); }

                JsonArray newContent = new JsonArray();
                for ( JsonElement i : content ) {
                    JsonObject o = i.getAsJsonObject();
                    String id = o.getAsJsonPrimitive("id").getAsString();
                    // Example: with a stored record of {"a":true} and content [{id:"a"},{id:"b"}],
                    // only b is sent and the record becomes {"a":true,"b":true}. A repeated id
                    // within one call is sent once, because its first copy has just been marked.
                    if ( !currentRange.has(id) ) {
                        String label = o.getAsJsonPrimitive("label").getAsString();
                        currentRange.addProperty(id, true);
                        newContent.add(i);
                    }
                }

                if ( newContent != null && newContent.size() > 0 ) {
                    JsonObject newObj = new JsonObject();
                    newObj.addProperty("tp", "kle_r");
                    newObj.add("ga", newContent);
                    Log.d("BEACON", "BEACON - Range : Analytic : send kle_r");
                    JSMethod_notifyServer notifyMethod = new JSMethod_notifyServer(dataSource, sharedArea, null);
                    notifyMethod.notifyServerWithMeta(newObj);
                } else {
                    Log.d("BEACON", "BEACON - Range : Déjà rangés dans cette session");
                }

                // The record is written back even when nothing new was found, and only after the
                // send has run.
                sharedArea.RSiBeacon_sharedAreaWriteValue("ga_current", currentRange);
            }
        }
    }

    // ----- PRIVATE

    private void _ga_range(String state, Object obj) throws Exception {
        // This is the script-facing entry point. It converts the JS values, and its cast accepts
        // only a JsonArray, so any other value throws ClassCastException.
        this.ga_range(
            JSMethod_xxx.convertFromJSString(state),
            (JsonArray) JSMethod_xxx.convertFromJSObject(obj)
        );
    }

    // ----- PUBLIC

    @Override public String[] getMethodName() {
        // Both names are listed, with the single (String, Object) parameter list below.
        return new String[] { "_ga_range", "ga_range" };
    }

    @Override public Class[][] getParamaters() {
        return new Class[][] {
            new Class[] { String.class, Object.class },
        };
    }
}
