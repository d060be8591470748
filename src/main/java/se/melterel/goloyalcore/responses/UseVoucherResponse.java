/*
 * Extends BasicResponse with the Coupon parsed from the coupon key; getCoupon returns null when
 * the reply carries none.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.goplay.models.Coupon;

public class UseVoucherResponse extends BasicResponse {

    @SerializedName("coupon")
    @Expose
    private Coupon coupon;

    public Coupon getCoupon() {
        return coupon;
    }
}
