/*
 * Holds a SpiceManager and converts user preferences between local storage and the comma-separated
 * JSON form exchanged with the server. The first constructor creates and starts its own manager
 * bound to CachedSpiceService and marks it owned, so stop() shuts it down; the second borrows a
 * caller's manager and leaves its lifecycle to the caller. getPreferencesArrayV2 reads four id
 * lists from SharedPreferencesStorage and joins each into a string, and savePreferencesLocal
 * parses that same form back and writes the lists to storage.
 */
package fr.zenrevan.chorus.net;

import android.content.Context;

import com.octo.android.robospice.SpiceManager;

import fr.zenrevan.chorus.data.SharedPreferencesStorage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {

    /**
     * Values passed to ConnectionManagerListener.onRequestComplete.
     */
    public static enum Status {
        ERROR_TOKEN,
        ERROR_CONNECT,
        ERROR_FORGOTTENPASSWORD,
        SUCCESS,
        CREATE,
    }

    private final SpiceManager mSpiceManager;
    /**
     * True only when this object created and started the manager; decides whether stop() ends it.
     */
    private boolean mOwnSpiceManager;
    private Context mContext;

    public ConnectionManager(Context context) {
        mSpiceManager = new SpiceManager(CachedSpiceService.class);
        mOwnSpiceManager = true;
        mSpiceManager.start(context);
        mContext = context;
    }

    public ConnectionManager(Context context, SpiceManager spiceManager) {
        mSpiceManager = spiceManager;
        mOwnSpiceManager = false;
        mContext = context;
    }

    /**
     * A borrowed manager is left running here; only an owned one gets shouldStop.
     */
    public void stop() {
        cancelAll();

        if (mOwnSpiceManager) {
            mSpiceManager.shouldStop();
        }
    }

    private void cancelAll() {
    }


    /**
     * Each list becomes one comma-separated string with no trailing comma, under the keys
     * favorite_brands, wishlist_shops, wishlist_deals and wishlist_catalogs: ids [3, 17, 42] give
     * "3,17,42", an empty list gives "".
     */
    public static JSONObject getPreferencesArrayV2() throws JSONException{

        List<Integer> favoriteBrands = SharedPreferencesStorage.getFavoriteShopsAsArrayOfBrandsIds();
        List<Integer> wishlistShops = SharedPreferencesStorage.getCustomCourseShopsAsArrayOfIds();
        List<Integer> wishlistDeals = SharedPreferencesStorage.getCustomCourseDealsAsArrayOfIds();
        List<Integer> wishlistCatalogs = SharedPreferencesStorage.getCustomCourseCatalogsAsArrayOfIds();

        JSONObject jsonPreferences = new JSONObject();

        String favoriteBrandsParam = "";
        for(int _id : favoriteBrands) favoriteBrandsParam += String.valueOf(_id).toString() + ",";
        // substring drops the trailing comma; the isEmpty guard is needed because substring(0, -1)
        // on the empty string would throw.
        jsonPreferences.put("favorite_brands", favoriteBrands.isEmpty() ? "" : favoriteBrandsParam.substring(0, favoriteBrandsParam.length() - 1));

        String wishlistShopsParam = "";
        for(int _id : wishlistShops) wishlistShopsParam += String.valueOf(_id).toString() + ",";
        jsonPreferences.put("wishlist_shops", wishlistShops.isEmpty() ? "" : wishlistShopsParam.substring(0, wishlistShopsParam.length() - 1));

        String wishlistDealsParam = "";
        for(int _id : wishlistDeals) wishlistDealsParam += String.valueOf(_id).toString() + ",";
        jsonPreferences.put("wishlist_deals", wishlistDeals.isEmpty() ? "" : wishlistDealsParam.substring(0, wishlistDealsParam.length() - 1));

        String wishlistCatalogsParam = "";
        for(int _id : wishlistCatalogs) wishlistCatalogsParam += String.valueOf(_id).toString() + ",";
        jsonPreferences.put("wishlist_catalogs", wishlistCatalogs.isEmpty() ? "" : wishlistCatalogsParam.substring(0, wishlistCatalogsParam.length() - 1));

        return jsonPreferences;
    }

    /**
     * Reverse of getPreferencesArrayV2: "3,17,42" becomes [3, 17, 42]. A key absent from the JSON
     * leaves its list null for the storage calls, while a key holding "" gives an empty list. A
     * non-numeric piece, such as the empty one in "3,,4", throws NumberFormatException before
     * anything is stored.
     */
    public static void savePreferencesLocal(JSONObject jsonPreference) throws JSONException {

        ArrayList<Integer> favoritesBrands = null;
        ArrayList<Integer> wishlistShops = null;
        ArrayList<Integer> wishlistDeals = null;
        ArrayList<Integer> wishlistCatalogs = null;

        if(jsonPreference.has("favorite_brands")){
            String favoritesBrandsParam = jsonPreference.getString("favorite_brands");
            favoritesBrands = new ArrayList<Integer>();
            // Required because "".split(",") yields one empty string, which Integer.valueOf would
            // reject.
            if(!favoritesBrandsParam.isEmpty()){
                String[] tmpArray = favoritesBrandsParam.split(",");
                for(String tmpString : tmpArray) favoritesBrands.add(Integer.valueOf(tmpString));
            }
        }
        if(jsonPreference.has("wishlist_shops")){
            String wishlistShopsParam = jsonPreference.getString("wishlist_shops");
            wishlistShops = new ArrayList<Integer>();
            if(!wishlistShopsParam.isEmpty()){
                String[] tmpArray = wishlistShopsParam.split(",");
                for(String tmpString : tmpArray) wishlistShops.add(Integer.valueOf(tmpString));
            }
        }
        if(jsonPreference.has("wishlist_deals")){
            String wishlistDealsParam = jsonPreference.getString("wishlist_deals");
            wishlistDeals = new ArrayList<Integer>();
            if(!wishlistDealsParam.isEmpty()){
                String[] tmpArray = wishlistDealsParam.split(",");
                for(String tmpString : tmpArray) wishlistDeals.add(Integer.valueOf(tmpString));
            }
        }
        if(jsonPreference.has("wishlist_catalogs")){
            String wishlistCatalogsParam = jsonPreference.getString("wishlist_catalogs");
            wishlistCatalogs = new ArrayList<Integer>();
            if(!wishlistCatalogsParam.isEmpty()){
                String[] tmpArray = wishlistCatalogsParam.split(",");
                for(String tmpString : tmpArray) wishlistCatalogs.add(Integer.valueOf(tmpString));
            }
        }

        // Reached only after all four fields parsed, so storage is never updated with a partial
        // set.
        SharedPreferencesStorage.updateFavoriteShopsBrands(favoritesBrands);
        SharedPreferencesStorage.updateCustomCourse(wishlistShops, wishlistDeals, wishlistCatalogs);
    }
}
