/*
 * Keeps four lists of integer ids, favorite shops plus shop, deal and catalog wishlists, and turns
 * them into a map of comma-joined strings. The setters swap in a whole list.
 * setFavoriteShopsChanges edits the current favorites list in place.
 */
package fr.zenrevan.chorus.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class UserPreferences {
    private List<Integer> favoriteShops = new ArrayList<>();
    private List<Integer> wishlistCatalogs = new ArrayList<>();
    private List<Integer> wishlistDeals = new ArrayList<>();
    private List<Integer> wishlistShops = new ArrayList<>();

    public List<Integer> getFavoriteShops() {
        return favoriteShops;
    }

    /**
     * Adds before it removes, so an id found in both add and remove ends up absent. removeAll
     * drops every copy of a listed id.
     */
    public void setFavoriteShopsChanges(List<Integer> add, List<Integer> remove) {

        favoriteShops.addAll(add);
        favoriteShops.removeAll(remove);
    }

    public void setFavoriteShops(List<Integer> favoriteShops) {
        this.favoriteShops = favoriteShops;
    }

    public List<Integer> getWishlistShops() {
        return wishlistShops;
    }

    public void setWishlistShops(List<Integer> wishlistShops) {
        this.wishlistShops = wishlistShops;
    }

    public List<Integer> getWishlistDeals() {
        return wishlistDeals;
    }

    public void setWishlistDeals(List<Integer> wishlistDeals) {
        this.wishlistDeals = wishlistDeals;
    }

    public List<Integer> getWishlistCatalogs() {
        return wishlistCatalogs;
    }

    public void setWishlistCatalogs(List<Integer> wishlistCatalogs) {
        this.wishlistCatalogs = wishlistCatalogs;
    }

    /**
     * LinkedHashMap keeps insertion order, so the keys always come out in this order. Favorite
     * shops are written under the key favorite_brands.
     */
    public LinkedHashMap<String, String> getUserPreferencesString() {
        LinkedHashMap<String, String> preferencesString = new LinkedHashMap<>();
        preferencesString.put("favorite_brands", getStringFromList(this.getFavoriteShops()));
        preferencesString.put("wishlist_shops", getStringFromList(this.getWishlistShops()));
        preferencesString.put("wishlist_deals", getStringFromList(this.getWishlistDeals()));
        preferencesString.put("wishlist_catalogs", getStringFromList(this.getWishlistCatalogs()));
        return preferencesString;
    }

    /**
     * Example: [3, 7] builds "3,7," and the substring then cuts the trailing comma, giving "3,7".
     * A null or empty list yields "".
     */
    private String getStringFromList(List<Integer> list) {
        String result = "";
        if ((list != null) && (list.size() > 0)) {
            StringBuilder sb = new StringBuilder();
            for (Integer integ : list) {
                sb.append(integ).append(",");
            }
            result = sb.toString();
            result = result.substring(0, result.length() - 1);

        }
        return result;
    }
}
