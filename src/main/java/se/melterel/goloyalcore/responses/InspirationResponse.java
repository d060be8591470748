/*
 * Extends BasicResponse with the InstaPost list read from the instaposts key; getInstaposts
 * returns null when the server leaves that key out.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.InstaPost;

public class InspirationResponse extends BasicResponse {

    @SerializedName("instaposts")
    @Expose
    private List<InstaPost> instaposts;

    public List<InstaPost> getInstaposts() {
        return instaposts;
    }
}
