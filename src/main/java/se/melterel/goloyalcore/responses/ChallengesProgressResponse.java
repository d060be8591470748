/*
 * Adds a list of challenge progress entries to the BasicResponse fields; Gson reads the list from
 * the JSON key "progress", not from a key matching the field name.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.ChallengeProgress;

public class ChallengesProgressResponse extends BasicResponse {

    @SerializedName("progress")
    @Expose
    private List<ChallengeProgress> challengesProgress;

    public List<ChallengeProgress> getChallengesProgress() {
        return challengesProgress;
    }

    public void setChallengesProgress(List<ChallengeProgress> challengesProgress) {
        this.challengesProgress = challengesProgress;
    }
}
