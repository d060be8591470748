/*
 * Reply of the share call. It declares the error, msg and status keys itself instead of extending
 * BasicResponse, and adds a separate message field.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ShareMessageResponse {

    @SerializedName("error")
    @Expose
    private Boolean error;
    @SerializedName("msg")
    @Expose
    private String msg;
    @SerializedName("status")
    @Expose
    private Integer status;
    /**
     * Distinct from msg: Gson reads it from the JSON key "message", so one reply can carry both.
     */
    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMsg() {
        return msg;
    }

    public Boolean getError() {
        return error;
    }

    public Integer getStatus() {
        return status;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setError(Boolean error) {
        this.error = error;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
