/*
 * Extends BasicResponse with the list under challenge_chains, parsed into ChallengeChain objects;
 * getChallengeChains returns null, not an empty list, when the server sends no such key.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.ChallengeChain;

public class ChallengeChainsResponse extends BasicResponse {

    @SerializedName("challenge_chains")
    @Expose
    private List<ChallengeChain> challengeChains;

    public List<ChallengeChain> getChallengeChains() {
        return challengeChains;
    }
}
