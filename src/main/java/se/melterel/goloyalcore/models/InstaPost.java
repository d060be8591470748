/*
 * A read-only Gson model. displayname, body and image are filled from the matching JSON keys and
 * returned by getters, each null when its key is absent.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * An inspiration (social) post.
 */
public class InstaPost {

    @SerializedName("displayname")
    @Expose
    private String displayname;
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("image")
    @Expose
    private String image;

    public String getDisplayname() {
        return displayname;
    }

    public String getBody() {
        return body;
    }

    public String getImage() {
        return image;
    }
}
