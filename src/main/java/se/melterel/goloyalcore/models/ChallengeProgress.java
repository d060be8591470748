/*
 * Gson model of the customer's progress in one challenge, linked to it by challengeId, with
 * display texts and step counts.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Progress of the customer in one challenge, as shown in the start carousel.
 */
public class ChallengeProgress {

    @SerializedName("challenge_id")
    @Expose
    private int challengeId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("text")
    @Expose
    private String text;
    /**
     * Kept as sent: with total_steps 5 and steps_remaining 2, three steps are done. Both counts
     * are 0 when their keys are missing.
     */
    @SerializedName("steps_remaining")
    @Expose
    private int stepsRemaining;
    @SerializedName("total_steps")
    @Expose
    private int totalSteps;

    public int getChallengeId() {
        return challengeId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getStepsRemaining() {
        return stepsRemaining;
    }

    public int getTotalSteps() {
        return totalSteps;
    }
}
