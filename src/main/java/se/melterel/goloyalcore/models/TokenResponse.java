/*
 * Extends BasicResponse with one token string read from the token key; getToken returns null when
 * the server sends none.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.responses.BasicResponse;

/**
 * The token that deleting the profile needs.
 */
public class TokenResponse extends BasicResponse {

    @SerializedName("token")
    @Expose
    private String token;

    public String getToken() {
        return token;
    }
}
