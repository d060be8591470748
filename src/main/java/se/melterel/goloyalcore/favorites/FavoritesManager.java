package se.melterel.goloyalcore.favorites;

import java.util.HashMap;
import java.util.List;

import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.Store;

/**
 * Keeps track of which offers and stores that are saved as favorites, this information is used to
 * display the correct favorites icon in the offers and stores fragments.
 */
public class FavoritesManager {

    private static final String TAG = "FavoritesManager";
    /**
     * Maps from id to favorite state. An id that is absent reads as not favorite. Static, so the
     * state is shared process-wide.
     */
    private static HashMap<Integer, Boolean> offersFavoriteStates = new HashMap<>();
    private static HashMap<Integer, Boolean> storesFavoriteStates = new HashMap<>();
    private static String mSessionId;

    public static void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public static String getSessionId() {
        return mSessionId;
    }

    /**
     * Adds a list of offers to a state map indicating which offers that are saved as favorites and
     * which that are not.
     *
     * @param offers the current list of offers
     */
    public static void addFavoriteOffers(List<Offer> offers) {
        // A null list leaves the previous map untouched.
        if (offers == null)
            return;
        // A non-null list replaces the whole map, so ids missing from it read as not favorite
        // afterwards. Duplicate ids collapse into one entry.
        offersFavoriteStates = new HashMap<>();
        for (Offer offer : offers) {
            offersFavoriteStates.put(offer.getId(), true);
        }
    }

    /**
     * Adds a list of stores to a state map indicating which stores that are saved as favorites and
     * which that are not.
     *
     * @param stores the current list of stores
     */
    public static void addFavoriteStores(List<Store> stores) {
        if (stores == null)
            return;
        storesFavoriteStates = new HashMap<>();
        for (Store store : stores) {
            storesFavoriteStates.put(store.getId(), true);
        }
    }

    /**
     * Updates a specific store in the state map.
     *
     * @param store the store to update
     * @param isFav is the store a favorite
     */
    public static void updateFavorite(Store store, boolean isFav) {
        // A false value stays in the map; checkIfFavorite treats it the same as an absent id.
        storesFavoriteStates.put(store.getId(), isFav);
    }

    /**
     * Check if a store is saved as a favorite in the state map.
     *
     * @param store the store to get the favorite state from
     * @return the favorite state of the specified store
     */
    public static boolean checkIfFavorite(Store store) {
        if (storesFavoriteStates.containsKey(store.getId())) {
            // The containsKey check means unknown ids return false instead of unboxing a null
            // Boolean.
            return storesFavoriteStates.get(store.getId());
        }
        return false;
    }

    /**
     * Updates a specific offer in the state map.
     *
     * @param offer the offer to update
     * @param isFav is the offer a favorite
     */
    public static void updateFavorite(Offer offer, boolean isFav) {
        offersFavoriteStates.put(offer.getId(), isFav);
    }

    /**
     * Check if a offer is saved as a favorite in the state map.
     *
     * @param offer the offer to get the favorite state from
     * @return the favorite state of the specified offer
     */
    public static boolean checkIfFavorite(Offer offer) {
        if (offersFavoriteStates.containsKey(offer.getId())) {
            return offersFavoriteStates.get(offer.getId());
        }
        return false;
    }

}
