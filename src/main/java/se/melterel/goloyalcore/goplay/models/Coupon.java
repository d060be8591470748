/*
 * Gson model of a coupon as the server sends it: title, description, store, image, a creation date
 * kept as a string and a used flag. There are no setters, so the values stay as parsed.
 */
package se.melterel.goloyalcore.goplay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A used voucher, shown as a receipt.
 */
public class Coupon {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("store")
    @Expose
    private String store;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("created_date")
    @Expose
    private String createdDate;
    /**
     * Primitive, so a reply without this key leaves it false.
     */
    @SerializedName("used")
    @Expose
    private boolean used;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getStore() {
        return store;
    }

    public String getImage() {
        return image;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public boolean getUsed() {
        return used;
    }
}
