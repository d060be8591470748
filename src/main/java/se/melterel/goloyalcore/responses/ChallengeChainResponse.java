/*
 * Adds one challenge chain, read by Gson from the "challenge_chain" key, to the msg, error and
 * status fields inherited from BasicResponse.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.models.ChallengeChain;

public class ChallengeChainResponse extends BasicResponse {

    @SerializedName("challenge_chain")
    @Expose
    private ChallengeChain challengeChain;

    public ChallengeChain getChallengeChain() {
        return challengeChain;
    }

    public void setChallengeChain(ChallengeChain challengeChain) {
        this.challengeChain = challengeChain;
    }
}
