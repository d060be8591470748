/*
 * Request body that Gson turns into JSON when buying a voucher. It carries an input method, a code
 * that is never null, and an optional reward id that is set after construction.
 */
package se.melterel.goloyalcore.models;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BuyVoucherBody {

    @SerializedName("input")
    @Expose
    private String input;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("reward_id")
    @Expose
    private Integer rewardId;

    public BuyVoucherBody(String inputMethod, String code) {
        this.input = inputMethod;
        this.code = (code == null) ? "" : code;
    }

    /**
     * This constructor is meant for the input method "none". Any other method only logs a debug
     * hint, and the body still sends an empty code.
     */
    public BuyVoucherBody(String inputMethod) {
        if (!"none".equals(inputMethod)) {
            Log.d(UseOfferBody.class.getSimpleName(), "You specified an input method but didn't provide a code");
        }
        this.input = inputMethod;
        this.code = "";
    }

    /**
     * rewardId stays null until this is called, and Gson leaves null fields out of the JSON by
     * default.
     */
    public void setRewardId(Integer rewardId) {
        this.rewardId = rewardId;
    }
}
