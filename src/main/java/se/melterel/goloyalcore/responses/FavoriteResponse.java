/*
 * Adds the favorite flag as a boxed Boolean, so a missing key gives null rather than false.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FavoriteResponse extends BasicResponse {

    @SerializedName("favorite")
    @Expose
    private Boolean favorite;

    public Boolean isFavorite() {
        return favorite;
    }
}
