/*
 * Extends BasicResponse with the count key as a boxed Integer, null rather than 0 when absent.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CampaignsCountResponse extends BasicResponse {

    @SerializedName("count")
    @Expose
    private Integer count;

    public Integer getCount() {
        return count;
    }
}
