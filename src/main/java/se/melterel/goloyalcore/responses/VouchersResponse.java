/*
 * Extends BasicResponse with the Voucher list read from the vouchers key; getVouchers returns
 * null, not an empty list, when the key is missing.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.Voucher;

public class VouchersResponse extends BasicResponse {

    @SerializedName("vouchers")
    @Expose
    private List<Voucher> vouchers;

    public List<Voucher> getVouchers() {
        return vouchers;
    }
}
