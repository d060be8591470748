/*
 * Builds named groups of map places, called facets. The sources are shops bound to favorite deals,
 * the custom course shops kept in shared preferences, shops related to a category, and restaurant
 * shops. Each factory turns shop ids into strings and resolves each one with
 * mapService.MWGetPlaceFromDataId. It skips ids that resolve to null or were already added. It
 * returns an unchecked facet with no separator, or null when no place was resolved, so callers
 * must handle a null return.
 */
package fr.zenrevan.chorus.map.mapwize.facet;

import android.content.Context;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.map.MapService;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.model.relations.category.ShopCategoryRelation;

import io.mapwize.mapwize.MWZPlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Facet {

    public boolean separator = false;
    public boolean checked = false;
    public String name = null;
    /**
     * Each entry is the map returned by MWGetPlaceFromDataId for one shop id; its Integer keys are
     * not interpreted here.
     */
    public ArrayList<HashMap<Integer, MWZPlace>> places = null;

    public static Facet createFromFavoriteDeals(Context context, MapService mapService) {
        ArrayList<HashMap<Integer, MWZPlace>> places = new ArrayList<HashMap<Integer, MWZPlace>>();
        // Records the string ids already added, so a shop bound to several deals appears once;
        // deals bound to [4, 7] and [7] yield places for 4 and 7 only.
        HashMap<String, Boolean> ids = new HashMap<String, Boolean>();
        List<GoodDealLight> favoriteDeals = DataHandler.getInstance().loadGoodDealsList(DataHandler.GoodDealsListType.SHOP);
        for (GoodDealLight deal : favoriteDeals) {
            Integer[] boundedShopsArray = deal.getBoundedShopIdsArray();
            // Deals with a null or empty bounded-shop array add nothing.
            if (boundedShopsArray != null && boundedShopsArray.length > 0) {
                for (Integer dataId : boundedShopsArray) {
                    String dataIdString = String.valueOf(dataId.intValue());
                    HashMap<Integer, MWZPlace> place = mapService.MWGetPlaceFromDataId(dataIdString);
                    // An id that resolved to null is not recorded, so a later occurrence of the
                    // same id is looked up again.
                    if (place != null && !ids.containsKey(dataIdString)) {
                        places.add(place);
                        ids.put(dataIdString, true);
                    }
                }
            }
        }
        // With no resolved place the method returns null instead of an empty facet.
        if (places.size() > 0) {
            Facet facet = new Facet();
            facet.name = context.getString(R.string.mwz_facet_bonsplans);
            facet.checked = false;
            facet.separator = false;
            facet.places = places;
            return facet;
        } else {
            return null;
        }
    }

    public static Facet createFromMyFavorite(Context context, MapService mapService) {
        ArrayList<Integer> customShopList = SharedPreferencesStorage.getCustomCourseShopsAsArrayOfIds();
        // A null or empty stored list returns null without any place lookups.
        if (customShopList != null && customShopList.size() > 0) {
            ArrayList<HashMap<Integer, MWZPlace>> places = new ArrayList<HashMap<Integer, MWZPlace>>();
            HashMap<String, Boolean> ids = new HashMap<String, Boolean>();
            for (Integer dataId : customShopList) {
                String dataIdString = String.valueOf(dataId.intValue());
                HashMap<Integer, MWZPlace> place = mapService.MWGetPlaceFromDataId(dataIdString);
                if (place != null && !ids.containsKey(dataIdString)) {
                    places.add(place);
                    ids.put(dataIdString, true);
                }
            }
            if (places.size() > 0) {
                Facet facet = new Facet();
                facet.name = context.getString(R.string.mwz_facet_mespreferences);
                facet.checked = false;
                facet.separator = false;
                facet.places = places;
                return facet;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static Facet createFromCategory(Context context, MapService mapService, Category category) {
        // A null category or an id of zero or below yields null; otherwise the id is the lookup
        // key for the FROM_CATEGORY_TYPE1 relations.
        if (category != null && category.getId() > 0) {
            List<ShopCategoryRelation> shopCategoryRelationList
                = DataHandler.getInstance().loadShopCategoryRelationsList(DataHandler.ShopCategoryRelationsType.FROM_CATEGORY_TYPE1, new Integer(category.getId()));
            ArrayList<HashMap<Integer, MWZPlace>> places = new ArrayList<HashMap<Integer, MWZPlace>>();
             HashMap<String, Boolean> ids = new HashMap<String, Boolean>();
            for (ShopCategoryRelation shopCategoryRelation : shopCategoryRelationList) {
                String dataIdString = String.valueOf(shopCategoryRelation.getShopId());
                HashMap<Integer, MWZPlace> place = mapService.MWGetPlaceFromDataId(dataIdString);
                if (place != null && !ids.containsKey(dataIdString)) {
                    places.add(place);
                    ids.put(dataIdString, true);
                }
            }
            if (places.size() > 0) {
                Facet facet = new Facet();
                // The name comes from the category title rather than from a string resource as in
                // the other factories.
                facet.name = category.getTitle();
                facet.checked = false;
                facet.separator = false;
                facet.places = places;
                return facet;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static Facet createFromRestaurants(Context context, MapService mapService) {
        ArrayList<HashMap<Integer, MWZPlace>> places = new ArrayList<HashMap<Integer, MWZPlace>>();
        HashMap<String, Boolean> ids = new HashMap<String, Boolean>();
        // Only shops in the ONLY_RESTAURANT list are resolved; their shop ids serve as place data
        // ids.
        List<ShopLight> onlyRestaurants = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.ONLY_RESTAURANT);
        for (ShopLight shop : onlyRestaurants) {
            String dataIdString = String.valueOf(shop.getId());
            HashMap<Integer, MWZPlace> place = mapService.MWGetPlaceFromDataId(dataIdString);
            if (place != null && !ids.containsKey(dataIdString)) {
                places.add(place);
                ids.put(dataIdString, true);
            }
        }
        if (places.size() > 0) {
            Facet facet = new Facet();
            facet.name = context.getString(R.string.mwz_facet_restaurant);
            facet.checked = false;
            facet.separator = false;
            facet.places = places;
            return facet;
        } else {
            return null;
        }

    }
}
