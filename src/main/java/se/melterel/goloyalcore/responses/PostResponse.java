/*
 * Extends BasicResponse with one Post parsed from the post key; getPost returns null when the key
 * is absent.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.models.Post;

public class PostResponse extends BasicResponse {

    @SerializedName("post")
    @Expose
    private Post post;

    public Post getPost() {
        return post;
    }
}
