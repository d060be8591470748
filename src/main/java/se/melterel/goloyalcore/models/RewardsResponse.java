/*
 * Extends BasicResponse with a rewards list read from the rewards key; the list is null, not
 * empty, when the key is missing.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.responses.BasicResponse;

public class RewardsResponse extends BasicResponse {

    @SerializedName("rewards")
    @Expose
    private List<Reward> rewards;

    public List<Reward> getRewards() {
        return rewards;
    }
}
