/*
 * Extends BasicResponse with one Voucher parsed from the voucher key; getVoucher returns null when
 * the key is absent.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.models.Voucher;

public class VoucherResponse extends BasicResponse {

    @SerializedName("voucher")
    @Expose
    private Voucher voucher;

    public Voucher getVoucher() {
        return voucher;
    }
}
