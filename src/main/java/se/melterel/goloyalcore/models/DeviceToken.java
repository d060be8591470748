/*
 * Holds a token and a platform string, set once by the constructor and written by Gson as the JSON
 * fields token and platform.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceToken {

    @SerializedName("token")
    @Expose
    private String token;
    @SerializedName("platform")
    @Expose
    private String platform;

    public DeviceToken(String token, String platform) {
        this.token = token;
        this.platform = platform;
    }
}
