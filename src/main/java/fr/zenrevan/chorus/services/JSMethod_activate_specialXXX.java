/*
 * Script-callable bridge that schedules and later delivers a delayed "special" popup, one per
 * special type, using a six-element status array kept in the shared area under "special_" plus the
 * type. The first call for a type only records the content id, the activation, deactivation and
 * reset times, and the popup data. A later call that falls between activation and deactivation
 * sends the stored popup once through JSMethod_sendNotification and marks it sent. After the reset
 * time, a call starts a fresh cycle; deals listed under "specialUsedDeals" are ignored.
 */
package fr.zenrevan.chorus.services;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_xxx;

public class JSMethod_activate_specialXXX  extends JSMethod_xxx{
    private IRSiBeaconSharedArea sharedArea = null;
    private IRSiBeaconManagerDatasource dataSource = null;
    /**
     * Passed to each JSMethod_sendNotification built when a popup is delivered.
     */
    private ChorusiBeaconManager beaconManager = null;
    private AnalyticsUtils analyticsUtil = null;


    public JSMethod_activate_specialXXX(ChorusiBeaconManager beaconManager, AnalyticsUtils analyticsUtil,  IRSiBeaconSharedArea sharedArea, IRSiBeaconManagerDatasource dataSource) {
        this.beaconManager = beaconManager;
        this.analyticsUtil = analyticsUtil;
        this.sharedArea = sharedArea;
        this.dataSource = dataSource;
      }

    /**
     * special must hold type, contentId, delayAvantActivation, delayAvantDesactivation and
     * delayAvantReset; if any is missing, get returns null and the call throws to the script host.
     */
    public void activateSpecialXXX(JsonObject special,String popup_campaignid, String popup_text, String popup_buttontext, String popup_link, JsonObject popup_campaignMeta) throws Exception
    {
        if (sharedArea == null) throw new Exception("SharedArea is not available");
        if (dataSource == null) throw new Exception("DataSource is not available");

        // Check if we already forward this special
        String specialType = special.get("type").getAsString();
        long specialContentId = special.get("contentId").getAsLong();
        String specialContentIdString = String.valueOf(specialContentId);
        {
            // Only read here: a content id present as a key in this object ends the call before
            // any status is touched.
            JsonObject usedSpecialDeals = (JsonObject) sharedArea.RSiBeacon_sharedAreaReadValue("specialUsedDeals");
            if (usedSpecialDeals != null && usedSpecialDeals.has(specialContentIdString)) {
                Log.d("BEACON", "activateSpecialXXX : deal " + specialContentId + " deja utilise");
                return;
            }
        }


        // The delays are in seconds; each is multiplied by 1000 before being added to the
        // millisecond clock.
        long delayAvantActivation = special.get("delayAvantActivation").getAsLong();
        long delayAvantDesactivation = special.get("delayAvantDesactivation").getAsLong();
        long delayAvantReset = special.get("delayAvantReset").getAsLong();

        // There is one status slot per type, so a second special of the same type during an open
        // cycle does not replace the first, and the stored popup is still the one sent.
        String keySharedArea = "special_" + specialType;

        long now = System.currentTimeMillis();
        // Layout: [0] content id, [1] activation time in ms, [2] deactivation time in ms, [3]
        // reset time in ms, [4] sent flag 0 or 1, [5] popup object.
        JsonArray mySpecialStatus = (JsonArray) sharedArea.RSiBeacon_sharedAreaReadValue(keySharedArea);
        if (mySpecialStatus != null) {
            long mySpecialReset = mySpecialStatus.get(3).getAsLong();
            // Example: a status written at now = 1,000,000 with delays 60, 600 and 3600 gives
            // 1,060,000, 1,600,000 and 4,600,000. A call at 1,030,000 waits, one at 1,100,000
            // sends, one at 1,700,000 is too late, and from 4,600,000 on a new cycle starts.
            if  (mySpecialReset > now) {
                // reste non passe
                int mySpecialAlreadySend = mySpecialStatus.get(4).getAsInt();
                if (mySpecialAlreadySend != 1)
                {
                    long mySpecialActivate = mySpecialStatus.get(1).getAsLong();
                    long mySpecialDesactivate = mySpecialStatus.get(2).getAsLong();
                    // Both ends of the window are inclusive: now equal to the activation or
                    // deactivation time still sends.
                    if (now < mySpecialActivate) {
                        // Pas encore a envoyer le popup
                        Log.d("BEACON", "activateSpecialXXX : " + specialType + " - en cours, popup pas encore envoye - envoi dans " + ((mySpecialActivate - now) / 1000) + " s");
                        return;
                    }
                    else if (now > mySpecialDesactivate) {
                        // Peut plus envoyer le popup
                        Log.d("BEACON", "activateSpecialXXX : " + specialType + " - en cours, popup pas encore envoye - non actif depuis " + ((now - mySpecialDesactivate) / 1000) + " s");
                        return;
                    }
                    else
                    {
                        Log.d("BEACON", "activateSpecialXXX : " + specialType + " - en cours, envoi du popup");

                        JsonObject savePopupInfo = mySpecialStatus.get(5).getAsJsonObject();
                        JSMethod_sendNotification methodSendNotification = new JSMethod_sendNotification(this.beaconManager);
                        // The popup sent is the one saved when the cycle started, not the
                        // arguments of this call.
                        methodSendNotification.sendNotification(savePopupInfo.get("campaignId").getAsString(),savePopupInfo.get("message").getAsString(),savePopupInfo.get("button").getAsString(),savePopupInfo.get("link").getAsString(),savePopupInfo.get("campaignMeta").getAsJsonObject());

                        // A copy with element 4 set to 1 and the times unchanged, written back so
                        // that no later call in this cycle sends again.
                        JsonArray newStatus = new JsonArray();
                        newStatus.add(mySpecialStatus.get(0));
                        newStatus.add(mySpecialStatus.get(1));
                        newStatus.add(mySpecialStatus.get(2));
                        newStatus.add(mySpecialStatus.get(3));
                        newStatus.add(1);
                        newStatus.add(mySpecialStatus.get(5));
                        sharedArea.RSiBeacon_sharedAreaWriteValue(keySharedArea, newStatus);
                        return;
                    }
                }
                else
                {
                    Log.d("BEACON", "activateSpecialXXX : " + specialType + " - en cours, popup deja envoye - reset dans " + ((mySpecialReset - now) / 1000) + " s");
                    return;
                }
            } else
            {
                // Falls through so the expired status is overwritten by a new cycle.
                Log.d("BEACON", "activateSpecialXXX : " + specialType + " - reset current");
            }
        }

        // Reached on a first call or after a reset; the sent flag starts at 0, so this call itself
        // never sends the popup.
        JsonArray newStatus =  new JsonArray();
        newStatus.add(specialContentId);
        newStatus.add(now + (delayAvantActivation * 1000));
        newStatus.add(now + (delayAvantDesactivation * 1000));
        newStatus.add(now + (delayAvantReset * 1000));
        newStatus.add(0);
        JsonObject savePopupInfo = new JsonObject();
        savePopupInfo.addProperty("campaignId",popup_campaignid);
        savePopupInfo.addProperty("message",popup_text);
        savePopupInfo.addProperty("button",popup_buttontext);
        savePopupInfo.addProperty("link",popup_link);
        savePopupInfo.add("campaignMeta", popup_campaignMeta);
        newStatus.add(savePopupInfo);
        sharedArea.RSiBeacon_sharedAreaWriteValue(keySharedArea, newStatus);
    }

    @Override
    public String[] getMethodName() {
        // Returned together with the single parameter row from getParamaters, whose six types line
        // up with the arguments of _activateSpecialXXX.
        String[] method = new String[] {"_activateSpecialXXX","activateSpecialXXX"};
        return method;
    }

    @Override
    public Class[][] getParamaters() {
        Class[][] params = new Class[][] { new Class[] {Object.class,String.class,String.class,String.class,String.class,Object.class}};
        return params;
    }

    /**
     * Converts script values to Gson types; a special or meta that does not convert to a
     * JsonObject fails the cast and throws.
     */
    private void _activateSpecialXXX(Object special,String popup_campaignid, String popup_text, String popup_buttontext, String popup_link, Object popup_campaignMeta) throws Exception {
        this.activateSpecialXXX((JsonObject)JSMethod_xxx.convertFromJSObject(special),
                JSMethod_xxx.convertFromJSString(popup_campaignid),
                JSMethod_xxx.convertFromJSString(popup_text),
                JSMethod_xxx.convertFromJSString(popup_buttontext),
                JSMethod_xxx.convertFromJSString(popup_link),
                (JsonObject)JSMethod_xxx.convertFromJSObject(popup_campaignMeta));
    }
}
