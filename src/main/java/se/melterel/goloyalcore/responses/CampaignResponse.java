/*
 * Extends BasicResponse with one Campaign read from the campaign key; getCampaign returns null if
 * the reply has none.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.offers.Campaign;

public class CampaignResponse extends BasicResponse {

    @SerializedName("campaign")
    @Expose
    private Campaign campaign;

    public Campaign getCampaign() {
        return campaign;
    }
}
