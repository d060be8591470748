/*
 * Customer model that Gson fills from JSON. It adds identity, session, points, first-login and
 * credential fields to CustomerInfo. The opt-in flags are inherited from CustomerInfo.
 * setOptInValue and getOptInValue map the same five string keys, such as "optin-email", onto those
 * flags, so callers can read or change a flag by its key instead of naming the field.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Customer extends CustomerInfo {
    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("session_id")
    @Expose
    private String sessionId;
    /**
     * This field is primitive, so a response without a "points" key leaves it at 0 rather than
     * null.
     */
    @SerializedName("points")
    @Expose
    private int points;
    @SerializedName("isfirstlogin")
    @Expose
    private boolean isfirstlogin;
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("password")
    @Expose
    private String password;

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public boolean isfirstlogin() {
        return isfirstlogin;
    }

    public void setIsfirstlogin(boolean isfirstlogin) {
        this.isfirstlogin = isfirstlogin;
    }

    public String getGuid() { return guid; }

    public void setGuid(String id) { this.guid = id; }

    public String getSessionId() { return sessionId; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    /**
     * An unknown key matches no case and changes nothing. A null key throws NullPointerException,
     * because a switch on a String dereferences it.
     */
    public void setOptInValue(String optInType, boolean value) {
        switch (optInType) {
            case "optin-email":
                optInEmail = value;
                break;
            case "optin-sms":
                optInSms = value;
                break;
            case "optin-push":
                optInPush = value;
                break;
            case "optin-facebook":
                optInFacebook = value;
                break;
            case "optin-twitter":
                optInTwitter = value;
                break;
        }
    }

    /**
     * The flag is read through a Boolean, so a null flag returns false instead of failing on
     * unboxing. An unknown key also returns false through the default case, which means the caller
     * cannot tell a missing key from a flag that is off.
     */
    public boolean getOptInValue(String optInType) {
        Boolean value;
        switch (optInType) {
            case "optin-email":
                value = optInEmail;
                break;
            case "optin-sms":
                value = optInSms;
                break;
            case "optin-push":
                value = optInPush;
                break;
            case "optin-facebook":
                value = optInFacebook;
                break;
            case "optin-twitter":
                value = optInTwitter;
                break;
            default:
                return false;
        }
        if (value == null) {
            return false;
        }
        return value;
    }

    public String getCode() { return code; }

    public void setCode(String code) { this.code = code; }

    public String getUsername() { return username; }

    public void setUsername(String username) { this.username = username; }

    public String getPassword() { return password; }

    public void setPassword(String password) { this.password = password; }
}
