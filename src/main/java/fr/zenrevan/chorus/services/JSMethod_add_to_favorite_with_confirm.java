/*
 * Script-callable bridge that shows a beacon notification with the given message and a deep link
 * built from favourite ids, which MainActivity receives when the notification is tapped.
 */
package fr.zenrevan.chorus.services;

import com.google.gson.JsonArray;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_xxx;

public class JSMethod_add_to_favorite_with_confirm extends JSMethod_xxx {
    private ChorusiBeaconManager beaconManager = null;

    public JSMethod_add_to_favorite_with_confirm(ChorusiBeaconManager beaconManager) {
        this.beaconManager = beaconManager;
    }

    public void addToFavoriteWithConfirm(String message, String link, JsonArray favoriteArray) throws Exception
    {
        // Throws when no manager is set, and shows nothing when message is null.
        if (beaconManager == null) throw new Exception("beaconManager is not available");
        if (message == null) return;
        String trackFavoriteParam = null;
        // Ids are joined after a "//favori/" prefix with "|" between them, so "//deal/42" and
        // "//shop/7" give "//favori///deal/42|//shop/7".
        if (favoriteArray != null && favoriteArray.size() > 0) {
            for(int i =0; i< favoriteArray.size(); i++)
            {
                String id = favoriteArray.get(i).getAsString();
                if (trackFavoriteParam == null) trackFavoriteParam = "//favori/" + id ;
                else {
                    trackFavoriteParam += "|"+ id;
                }
            }
        }

        DeepLink deepLink = null;
        // Without ids, the notification is still shown but with a null deep link.
        if (trackFavoriteParam != null) {
            deepLink = DeepLink.fromUrl(trackFavoriteParam);
            deepLink.setMessage(message);
            deepLink.setFromBeacon();
        }
        // The title is the app name; showNotification posts it with id 1, replacing any earlier
        // beacon notification.
        beaconManager.showNotification(beaconManager.getApplicationContext().getResources().getString(R.string.app_name), message, deepLink);
    }

    @Override
    public String[] getMethodName() {
        String[] method = new String[]{"_addToFavoriteWithConfirm", "addToFavoriteWithConfirm"};
        return method;
    }

    @Override
    public Class[][] getParamaters() {
        Class[][] params = new Class[][]{new Class[]{String.class, String.class, Object.class}};
        return params;
    }

    /**
     * Converts the script values; the cast throws unless favoriteArray converts to a JsonArray or
     * to null.
     */
    private void _addToFavoriteWithConfirm(String message, String link, Object favoriteArray) throws Exception {
        this.addToFavoriteWithConfirm(JSMethod_xxx.convertFromJSString(message), JSMethod_xxx.convertFromJSString(link), (JsonArray) JSMethod_xxx.convertFromJSObject(favoriteArray));
    }

}
