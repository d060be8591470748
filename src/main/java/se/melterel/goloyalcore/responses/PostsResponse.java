/*
 * Extends BasicResponse with the Post list read from the posts key; getPosts returns null when the
 * reply has no posts key.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.Post;

public class PostsResponse extends BasicResponse {

    @SerializedName("posts")
    @Expose
    private List<Post> posts;

    public List<Post> getPosts() {
        return posts;
    }
}
