/*
 * Extends BasicResponse with a single Offer parsed from the offer key; getOffer returns null when
 * it is absent.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.models.Offer;

public class OfferResponse extends BasicResponse {

    @SerializedName("offer")
    @Expose
    private Offer offer;

    public Offer getOffer() {
        return offer;
    }
}
