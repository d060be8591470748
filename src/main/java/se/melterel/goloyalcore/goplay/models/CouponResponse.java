/*
 * Server reply carrying one coupon along with the common response fields; getCoupon returns null
 * when the coupon key is absent.
 */
package se.melterel.goloyalcore.goplay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.responses.BasicResponse;

public class CouponResponse extends BasicResponse {

    @SerializedName("coupon")
    @Expose
    private Coupon coupon;

    public Coupon getCoupon() {
        return coupon;
    }
}
