package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Either the email or the phone names the account whose password is recovered; the other is null.
 */
public class RecoveryBody {

    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("mobile")
    @Expose
    private String phone;

    public RecoveryBody(String email, String phone) {
        this.email = email;
        this.phone = phone;
    }
}
