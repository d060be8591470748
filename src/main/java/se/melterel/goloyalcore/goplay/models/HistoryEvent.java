package se.melterel.goloyalcore.goplay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An entry of the customer history; couponId is set when a coupon belongs to it.
 */
public class HistoryEvent {

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("coupon_id")
    @Expose
    private Integer couponId;

    public String getTitle() {
        return title;
    }

    public String getCreated() {
        return created;
    }

    public Integer getCouponId() {
        return couponId;
    }
}
