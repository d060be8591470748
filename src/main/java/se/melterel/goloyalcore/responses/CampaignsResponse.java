/*
 * Extends BasicResponse with the campaigns list. Gson builds each Campaign, and the list stays
 * null when the key is missing.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.offers.Campaign;

public class CampaignsResponse extends BasicResponse {

    @SerializedName("campaigns")
    @Expose
    private List<Campaign> campaigns;

    public List<Campaign> getCampaigns() {
        return campaigns;
    }
}
