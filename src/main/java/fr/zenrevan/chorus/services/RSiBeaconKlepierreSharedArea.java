/*
 * Stores beacon configuration sent by a server in a private app directory and serves it back.
 * RSiBeacon_sharedAreaUpdate writes the "code" string to code.js and the special, campaigns and
 * settings sections to JSON files. It then rebuilds campaigns_conso.json, a copy of the campaigns
 * sorted for the current user's gender and favourite brands. getCampaigns returns that sorted
 * copy, so its order reflects the user as of the last rebuild. markDealAsUsed and
 * getCurrentSpecialXXX share the "specialUsedDeals" value in the inherited store: once a deal is
 * marked used, it is no longer returned as current. Both backend hooks return null.
 */
package fr.zenrevan.chorus.services;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.ibeacon.platform.extension.RSiBeaconFileSystemSharedArea;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class RSiBeaconKlepierreSharedArea extends RSiBeaconFileSystemSharedArea {


        private static final String TAG = "RSiBeaconKlepierreSharedArea";

    /**
     * This is set once in the constructor. code.js, the three JSON sections and
     * campaigns_conso.json all live under it.
     */
    private File _internalDirectory = null;
    // ----- CONSTRUCTOR
    public RSiBeaconKlepierreSharedArea(Context context) {
        super(context);
        _internalDirectory = context.getDir("RSiBeaconKlepierreInterface_internal", Context.MODE_PRIVATE);
    }

    @Override public boolean RSiBeacon_sharedAreaUpdate(JsonObject update) throws Exception {
        // A null update counts as success and writes nothing.
        if ( update == null ) { return true; }

        boolean success = false;
        FileOutputStream stream = null;
        try {
            Timber.d("Save content from server");

            File file = new File(_internalDirectory.getAbsolutePath() + File.separator + "code.js");

            JsonElement code = update.get("code");
            // code.js is overwritten only when the update carries "code". Otherwise the previous
            // script stays. The value must be a JSON primitive for getAsString to work.
            if ( code != null ) {
                stream = new FileOutputStream(file);
                stream.write(code.getAsString().getBytes("UTF-8"));
                stream.flush();
            }
            RSiBeacon_sharedAreaWriteValue("special.json", update.get("special"), _internalDirectory);
            RSiBeacon_sharedAreaWriteValue("campaigns.json", update.get("campaigns"), _internalDirectory);
            RSiBeacon_sharedAreaWriteValue("settings.json", update.get("settings"), _internalDirectory);

            // The rebuild must run after campaigns.json is written, so that the sorted copy
            // matches the new campaigns.
            updateCampaignListFromUserContext();

            // The result is true only if every step completes. On an exception the method returns
            // false, but files written before the failure stay on disk.
            success = true;
        } catch ( Exception e ) {
            Timber.w("MAJ Error", e);
        } finally {
            // Close failures are ignored so that they cannot change the returned result.
            try { stream.close(); } catch(Exception e) {}
        }

        return success;
    }

    public void updateCampaignListFromUserContext() throws Exception {
        // Read campaign resource
        JsonArray campaigns = (JsonArray) RSiBeacon_sharedAreaReadValueInternal("campaigns.json");
        // When there is no campaigns file, an empty array is sorted and written as
        // campaigns_conso.json.
        if ( campaigns == null ) { campaigns = new JsonArray();  }

        // Convert to ArrayList for sorting
        List<JsonObject> listCampaigns = new ArrayList<JsonObject>();
        for ( int i = 0; i < campaigns.size(); i++ ) {
            JsonObject camp = campaigns.get(i).getAsJsonObject();
            listCampaigns.add(camp);
        }

        // Read values from user
        User user = App.getApplication().getSessionManager().getUserStat();
        // Without a user, UNKNOWN is passed to the gender weighting.
        User.Gender currentUserGender = User.Gender.UNKNOWN;
        if ( user != null ) { currentUserGender = user.getGender(); }

        // These are the favourite brand ids, matched against each type-2 campaign's "bra" list
        // below.
        ArrayList<Integer> tags = SharedPreferencesStorage.getFavoriteShopsAsArrayOfBrandsIds();

        // Run Sorting algorithm first by gender and second by favorite brands
        final User.Gender finalUserGender = currentUserGender;
        // Every campaign needs integer "type" and "prio" fields. Type-2 campaigns also need
        // para.gen and a para.bra array, otherwise the sort throws and the rebuild fails.
        Collections.sort(listCampaigns, new Comparator() {
             @Override
             public int compare(Object o1, Object o2) {

                 JsonObject x1 = (JsonObject) o1;
                 JsonObject x2 = (JsonObject) o2;

                 int t1 = x1.get("type").getAsInt();
                 int t2 = x2.get("type").getAsInt();

                 int p1 = x1.get("prio").getAsInt();
                 int p2 = x2.get("prio").getAsInt();

                 // Type 2 campaigns are kept together, ahead of other types
                 if ( (t1 == 2) != (t2 == 2) ) { return t1 == 2 ? -1 : +1; }

                 // Example: type-2 A with prio 1 sorts before type-1 B with prio 9. For two type-2
                 // campaigns, a higher gender weight wins first. If the weights are equal, the one
                 // containing a favourite brand wins. Only after that does prio decide.
                 if ( t1 == t2 && t1 == 2 ) {
                     JsonObject params1 = x1.get("para").getAsJsonObject();
                     JsonObject params2 = x2.get("para").getAsJsonObject();

                     int g1 = params1.get("gen").getAsInt();
                     int g2 = params2.get("gen").getAsInt();

                     JsonArray l1 = params1.get("bra").getAsJsonArray();
                     JsonArray l2 = params2.get("bra").getAsJsonArray();

                     int gw1 = User.calculateGenderWeightForSorting(g1, finalUserGender);
                     int gw2 = User.calculateGenderWeightForSorting(g2, finalUserGender);

                     if ( gw1 > gw2 ) { return -1; }
                     if ( gw1 < gw2 ) { return +1; }

                     boolean t1_tag = User.containFavoriteTagsForSorting(l1, tags);
                     boolean t2_tag = User.containFavoriteTagsForSorting(l2, tags);

                     if ( t1_tag == true && t2_tag == false ) { return -1; }
                     if ( t1_tag == false && t2_tag == true ) { return +1; }
                 }

                 // Both elements are equals (comparison criteria) and we sort by descending priorities
                 if ( p1 > p2 ) return -1;
                 if ( p1 < p2 ) return +1;

                 // Collections.sort is stable, so campaigns that compare as equal keep their
                 // campaigns.json order.
                 return 0;
             }
        });

        // Update resource
        JsonArray newArray = new JsonArray();
        for ( JsonObject o : listCampaigns ) {
            newArray.add(o);
        }

        // The sorted result goes to its own file, and campaigns.json is left unchanged.
        RSiBeacon_sharedAreaWriteValue("campaigns_conso.json", newArray, _internalDirectory);
    }

    // ----- PUBLIC

    public Object RSiBeacon_sharedAreaReadValueInternal(String key) throws Exception {
        // A null key returns null without touching the store.
        if ( key == null ) { return null; }
        return RSiBeacon_sharedAreaReadValue(key, _internalDirectory);
    }

    /**
     * Reads the whole file in 1000-byte chunks and decodes it as UTF-8. A missing or unreadable
     * file is logged and gives null.
     */
    public String readAsRawInternal(String name) {
        File file = new File(_internalDirectory.getAbsolutePath() + File.separator + name);

        FileInputStream is = null;
        ByteArrayOutputStream stream = null;
        try {
            is = new FileInputStream(file);

            stream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1000];
            int l = is.read(buffer);
            // read returns -1 at end of file, which ends the loop.
            while ( l > 0 ) {
                stream.write(buffer, 0, l);
                l = is.read(buffer);
            }

            return stream.toString("UTF-8");
        } catch ( Exception e ) {
            Timber.e("Internal Error", e);
        } finally {
            try { is.close();     } catch ( Exception e ) {}
            try { stream.close(); } catch ( Exception e ) {}
        }
        return null;
    }


    // ----- SPECIAL OPERATION

    public void markDealAsUsed(int id) throws Exception {
        // The id is stored as a string key with the value 1. An id already present causes no
        // write.
        JsonObject content = (JsonObject) RSiBeacon_sharedAreaReadValue("specialUsedDeals");
        if ( content == null ) { content = new JsonObject(); }
        String stringID = String.valueOf(id);
        if ( !content.has(stringID) ) {
            content.addProperty(stringID, 1);
            RSiBeacon_sharedAreaWriteValue("specialUsedDeals", content);
        }
    }

    /**
     * Reads the array under "special_" + key and returns its contentId only while it is current.
     * Otherwise it returns null: when absent, expired, not meant for display, with a negative id,
     * or already marked used by markDealAsUsed.
     */
    public Number getCurrentSpecialXXX(String key) throws Exception {

        String internalKey = "special_"+key;
        JsonArray dynamicContent = (JsonArray) RSiBeacon_sharedAreaReadValue(internalKey);
        Long now = System.currentTimeMillis();

        // 0: contentId
        // 3: validToDate
        // 4: displayContent

        if ( dynamicContent == null ) { Log.d("BEACON", "getCurrentSpecialXXX : "+key+" - pas d'animation"); return null; }

        Long validToDate = dynamicContent.get(3).getAsLong();
        // validToDate is compared with currentTimeMillis, so it is taken as milliseconds. At
        // exactly equal values the entry is still valid. Once expired, the entry is erased, and
        // later calls return null from the absent branch above.
        if ( now > validToDate ) {  Log.d("BEACON", "getCurrentSpecialXXX : "+key+" - reset depuis "+((now-validToDate))+"s"); RSiBeacon_sharedAreaWriteValue(internalKey, null); return null; }

        int display = dynamicContent.get(4).getAsInt();
        if ( display != 1 ) { Log.d("BEACON", "getCurrentSpecialXXX : "+key+" - popup non présenté"); return null; }

        long contentId = dynamicContent.get(0).getAsLong();
        // Only negative ids are rejected, so a contentId of 0 is still returned.
        if ( contentId < 0 ) { Log.d("BEACON", "getCurrentSpecialXXX : "+key+" - meta.contentId est vide"); return null; }

        JsonObject usedDeals = (JsonObject) RSiBeacon_sharedAreaReadValue("specialUsedDeals");
        if ( usedDeals != null && usedDeals.has(String.valueOf(contentId)) ) { return null; }

        return contentId;
    }

    // ----- GETTER SHORTCUT

    public Object getCampaigns() throws Exception {
        // Returns the sorted copy produced by updateCampaignListFromUserContext, not the raw
        // campaigns.json.
        return RSiBeacon_sharedAreaReadValueInternal("campaigns_conso.json");
    }

    public Object getSettings() throws Exception {
        return RSiBeacon_sharedAreaReadValueInternal("settings.json");
    }

    public Object getSpecial() throws Exception {
        return RSiBeacon_sharedAreaReadValueInternal("special.json");
    }

    public String getJs() {
        // Returns null when no code.js has been written yet.
        return readAsRawInternal("code.js");
    }

    // ----- GENERIC API

    @Override public String RSiBeacon_sharedAreaGetNotifyValuesForBackend() throws Exception {
        // Nothing is supplied to the backend from this store, for either notify or update values.
        return null;
    }

    @Override public String RSiBeacon_sharedAreaGetUpdateValuesForBackend() throws Exception {
        return null;
    }

}
