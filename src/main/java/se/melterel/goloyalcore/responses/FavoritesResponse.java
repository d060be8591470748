/*
 * Extends BasicResponse with two separate lists, stores and offers, each parsed from its own key.
 * Either getter returns null when its key is absent, even if the other list is filled.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.Store;

public class FavoritesResponse extends BasicResponse {

    @SerializedName("stores")
    @Expose
    private List<Store> stores;
    @SerializedName("offers")
    @Expose
    private List<Offer> offers;

    public List<Store> getStores() {
        return stores;
    }

    public List<Offer> getOffers() {
        return offers;
    }
}
