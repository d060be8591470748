/*
 * Extends BasicResponse with the floor plan list read from the floorplans key (no underscore);
 * getFloorPlans returns null when that key is missing.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.FloorPlan;

public class FloorPlansResponse extends BasicResponse {

    @SerializedName("floorplans")
    @Expose
    private List<FloorPlan> floorPlans;

    public List<FloorPlan> getFloorPlans() {
        return floorPlans;
    }
}
