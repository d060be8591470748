/*
 * Extends BasicResponse with the points key as a boxed Integer, so a missing key reads as null,
 * not 0.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PointsResponse extends BasicResponse {

    @SerializedName("points")
    @Expose
    private Integer points;

    public Integer getPoints() {
        return points;
    }
}
