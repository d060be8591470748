/*
 * Gson model of one challenge, Serializable so it can be placed in a Bundle. Most fields come from
 * the server. chainRewards has no Gson annotations and is only filled through its setter, so it is
 * null until that setter is called. Step count, current step, favourite flag and chain rewards can
 * be changed after parsing.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * One challenge (a step of a challenge chain). rewards holds the voucher groups won by completing
 * it; chainRewards is filled locally with the rewards of the whole chain.
 */
public class Challenge implements Serializable {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("color")
    @Expose
    private String color;
    @SerializedName("reward_text")
    @Expose
    private String rewardText;
    @SerializedName("step_count")
    @Expose
    private int stepCount;
    @SerializedName("current_step")
    @Expose
    private int currentStep;
    @SerializedName("completed")
    @Expose
    private boolean completed;
    @SerializedName("favorite")
    @Expose
    private boolean favorite;
    /**
     * The outer list holds reward groups and each inner list holds the vouchers of one group; it
     * is null when the server omits the key.
     */
    @SerializedName("rewards")
    @Expose
    private List<List<Voucher>> rewards;

    private List<List<Voucher>> chainRewards;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getColor() {
        return color;
    }

    public String getRewardText() {
        return rewardText;
    }

    public int getStepCount() {
        return stepCount;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }

    public int getCurrentStep() {
        return currentStep;
    }

    public void setCurrentStep(int currentStep) {
        this.currentStep = currentStep;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Takes a boxed Boolean that is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public List<List<Voucher>> getRewards() {
        return rewards;
    }

    public List<List<Voucher>> getChainRewards() {
        return chainRewards;
    }

    public void setChainRewards(List<List<Voucher>> chainRewards) {
        this.chainRewards = chainRewards;
    }
}
