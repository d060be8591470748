/*
 * Gson fills every field from its JSON key, and each getter returns it unchanged. This class
 * itself applies none of the rules in its doc comment; callers must apply them.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A voucher bought with points (price) or given as a challenge reward (rewardId set).
 * A null or negative quantity means unlimited.
 */
public class Voucher implements Serializable {

    /**
     * Primitive int, so a missing id reads as 0.
     */
    @SerializedName("id")
    @Expose
    private int id;
    /**
     * Integer, so it is null when the voucher is not tied to a reward.
     */
    @SerializedName("reward_id")
    @Expose
    private Integer rewardId;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("summary")
    @Expose
    private String summary;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("store")
    @Expose
    private String store;
    @SerializedName("store_id")
    @Expose
    private int storeId;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("logo")
    @Expose
    private String logo;
    @SerializedName("thumb")
    @Expose
    private String thumb;
    /**
     * The points price; as a primitive it reads 0 when absent.
     */
    @SerializedName("price")
    @Expose
    private int price;
    /**
     * Boxed so that null can mean unlimited. A negative value means unlimited as well, so test
     * both null and less than zero before showing a count: -1 is unlimited, while 3 is a limit of
     * three.
     */
    @SerializedName("quantity")
    @Expose
    private Integer quantity;
    /**
     * A list of field-name strings from required_fields; null when the key is missing.
     */
    @SerializedName("required_fields")
    @Expose
    private List<String> requiredFields;
    @SerializedName("use_qr")
    @Expose
    private boolean useQr;
    /**
     * The end date as the raw JSON string; it is not parsed here.
     */
    @SerializedName("enddate")
    @Expose
    private String enddate;

    public int getId() {
        return id;
    }

    public Integer getRewardId() {
        return rewardId;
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

    public String getStore() {
        return store;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getImage() {
        return image;
    }

    public String getLogo() {
        return logo;
    }

    public String getThumb() {
        return thumb;
    }

    public int getPrice() {
        return price;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public boolean getUseQr() {
        return useQr;
    }

    public String getEnddate() {
        return enddate;
    }
}
