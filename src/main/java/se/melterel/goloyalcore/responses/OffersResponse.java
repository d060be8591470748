/*
 * Extends BasicResponse with the Offer list read from the offers key; getOffers returns null when
 * the reply lacks that key.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.Offer;

public class OffersResponse extends BasicResponse {

    @SerializedName("offers")
    @Expose
    private List<Offer> offers;

    public List<Offer> getOffers() {
        return offers;
    }
}
