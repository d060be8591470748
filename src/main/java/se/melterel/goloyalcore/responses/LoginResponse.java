/*
 * Extends BasicResponse with the session_id string, returned by getSessionId; it is null when the
 * reply carries none.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginResponse extends BasicResponse {

    @SerializedName("session_id")
    @Expose
    private String sessionId;

    public String getSessionId() {
        return sessionId;
    }
}
