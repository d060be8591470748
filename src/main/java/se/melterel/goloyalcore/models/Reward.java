/*
 * Gson builds a reward from JSON, and the getters return its values unchanged. Because the class
 * is Serializable, the object can be passed whole through Java serialization.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A reward the customer has earned; voucherId is the voucher it is used through.
 */
public class Reward implements Serializable {

    /**
     * Integer rather than int, so a missing id stays null instead of becoming 0.
     */
    @SerializedName("id")
    @Expose
    private Integer id;
    /**
     * Also an Integer, so it is null when the JSON names no voucher for this reward.
     */
    @SerializedName("voucher_id")
    @Expose
    private Integer voucherId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("summary")
    @Expose
    private String summary;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("goal_text")
    @Expose
    private String goalText;
    /**
     * Kept as the raw JSON string; no date parsing happens in this class.
     */
    @SerializedName("expires")
    @Expose
    private String expires;

    public Integer getId() {
        return id;
    }

    public Integer getVoucherId() {
        return voucherId;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getGoalText() {
        return goalText;
    }

    public String getExpires() {
        return expires;
    }
}
