/*
 * Script-callable bridge that merges favourite ids into the locally stored course, deal, catalog
 * and favourite brand lists, then asks the server to sync preferences. Each id is a slash path
 * whose third segment names the type and whose fourth is the number. Unknown types, news entries
 * and malformed ids are skipped, and nothing is written or sent when every id is already known.
 */
package fr.zenrevan.chorus.services;

import com.google.gson.JsonArray;
import com.octo.android.robospice.persistence.exception.SpiceException;

import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.data.ExtendedRequestListener;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_xxx;

import java.util.ArrayList;

import timber.log.Timber;

public class JSMethod_add_to_favorite extends JSMethod_xxx {
    private static final String TAG = "JSMethod_add_to_favorite";

    /**
     * Script-facing overload that passes no activity to the server commit.
     */
    public void addToFavorite(final JsonArray favoriteArray) throws Exception
    {
        addToFavorite(favoriteArray, null);
    }

    public static void addToFavorite(final JsonArray favoriteArray, final BaseFragmentActivity activity) throws Exception
    {
        // Null or empty input returns before anything is loaded.
        if (favoriteArray == null || favoriteArray.size() == 0) return;

        ArrayList<Integer> course = new ArrayList<Integer>();
        ArrayList<Integer> deal = new ArrayList<Integer>();
        ArrayList<Integer> catalog = new ArrayList<Integer>();
        // Fills the three lists in place from storage; they are changed below and saved back only
        // if something was added.
        SharedPreferencesStorage.loadCustomCourse(course, deal, catalog);

        ArrayList<Integer> favoriteBrand = new ArrayList<Integer>();
        SharedPreferencesStorage.loadFavoriteShopsBrands(favoriteBrand);
        boolean commitNeeded = false;
        boolean changeBrand = false;
        for(int i =0; i< favoriteArray.size(); i++)
        {
            String id = favoriteArray.get(i).getAsString();
            // Example: "//deal/42" splits into "", "", "deal", "42", which is four parts with type
            // "deal" and id 42; any other part count is skipped.
            String[] idSplit = id.split("/");
            if (idSplit.length != 4) continue;
            String type = idSplit[2];
            // A non-numeric id leaves -1, which the next line skips; a literal "-1" is skipped as
            // well.
            int id2 = -1; try {id2 = Integer.parseInt(idSplit[3]); } catch (Exception e2) {}
            if (id2 == -1 || type == null) continue;
            if (type.equalsIgnoreCase("deal"))
            {
                // Duplicates continue before commitNeeded is reached, so an id that is already
                // known changes nothing.
                if (deal.contains(id2)) continue;
                deal.add(id2);
            } else if (type.equalsIgnoreCase("news")) {
                continue;
            } else if (type.equalsIgnoreCase("brand")) {
                // Brands have their own flag because they are saved separately from the course
                // lists.
                if (!favoriteBrand.contains(id2)) { favoriteBrand.add(id2); changeBrand = true; }
                if (!favoriteBrand.contains(id2)) { favoriteBrand.add(id2); changeBrand = true; }
                continue;
            } else if (type.equalsIgnoreCase("shop")) {
                // Net effect: a new shop id is added once and sets commitNeeded, after which the
                // following check is true and the loop continues.
                if (!course.contains(id2)) { course.add(id2); commitNeeded = true; }
                if (course.contains(id2)) continue;
                course.add(id2);
            } else if (type.equalsIgnoreCase("catalog")) {
                if (catalog.contains(id2)) continue;
                catalog.add(id2);
            } else {
                continue;
            }

            commitNeeded = true;
        }
        // Only the groups that actually changed are saved.
        if (!commitNeeded && !changeBrand) return;
        if (changeBrand) SharedPreferencesStorage.updateFavoriteShopsBrands(favoriteBrand);
        if (commitNeeded) SharedPreferencesStorage.updateCustomCourse(course, deal, catalog);

        // Runs after any change; the listener only logs, so a failed or offline commit leaves the
        // local change in place.
        Actions.getInstance().commitPreferencesToServer(activity, new ExtendedRequestListener() {
            public void onRequestNonetwork() {
                Timber.w("No network - commitPreferencesToServer");
            }


            public void onRequestFailure(SpiceException spiceException) {
                Timber.w("Error - commitPreferencesToServer", spiceException);

            }


            public void onRequestSuccess(Boolean aBoolean) {
                Timber.d("Success - commitPreferencesToServer");
            }
        });


    }

    @Override
    public String[] getMethodName() {
        String[] method = new String[]{"_addToFavorite", "addToFavorite"};
        return method;
    }

    @Override
    public Class[][] getParamaters() {
        Class[][] params = new Class[][]{new Class[]{Object.class}};
        return params;
    }

    /**
     * The cast throws unless the script value converts to a JsonArray or to null.
     */
    private void _addToFavorite(Object favoriteArray) throws Exception {
        this.addToFavorite((JsonArray) JSMethod_xxx.convertFromJSObject(favoriteArray));
    }

}
