/*
 * Holds preference id lists as the API sends them, as comma-separated strings, and turns each one
 * into a fresh List of Integer on every call; the raw getters are private.
 */
package fr.zenrevan.chorus.network.model;

import java.util.ArrayList;
import java.util.List;

public class UserPreferencesNet {
    private String favorite_brands;
    private String wishlist_catalogs;
    private String wishlist_deals;
    private String wishlist_shops;

    private String getFavorite_brands() {
        return favorite_brands;
    }

    private String getWishlist_catalogs() {
        return wishlist_catalogs;
    }

    private String getWishlist_deals() {
        return wishlist_deals;
    }

    private String getWishlist_shops() {
        return wishlist_shops;
    }

    /**
     * Built from favorite_brands, not from a shops field.
     */
    public List<Integer> getFavouriteShops() {
        return getListFromString(getFavorite_brands());
    }

    public List<Integer> getWishlistShops() {
        return getListFromString(getWishlist_shops());
    }

    public List<Integer> getWishlistDeals() {
        return getListFromString(getWishlist_deals());
    }

    public List<Integer> getWishlistCatalogs() {
        return getListFromString(getWishlist_catalogs());
    }

    // Parses a comma separated list of ids
    private List<Integer> getListFromString(String list) {
        // A null input gives an empty list. split drops trailing empty tokens and the loop skips
        // inner ones, so "3,,7," yields [3, 7].
        List<Integer> integerList = new ArrayList<>();
        if(list == null) {
            return integerList;
        }
        for(String cat : list.split(",")) {
            if(cat != null && !cat.isEmpty()) {
                // Each token must be a plain integer; a token such as " 7" or "a" makes
                // Integer.valueOf throw NumberFormatException.
                integerList.add(Integer.valueOf(cat));
            }
        }

        return integerList;
    }
}
