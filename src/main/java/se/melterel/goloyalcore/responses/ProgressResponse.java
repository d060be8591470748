/*
 * Extends BasicResponse with the progress key as a boxed Integer, null when the server omits it.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProgressResponse extends BasicResponse {

    @SerializedName("progress")
    @Expose
    private Integer progress;

    public Integer getProgress() {
        return progress;
    }
}
