/*
 * Extends BasicResponse with the list under the regions key, returned by getBeaconRegions; it is
 * null if the server omits regions.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.BeaconRegion;

public class BeaconRegionsResponse extends BasicResponse {

    @SerializedName("regions")
    @Expose
    private List<BeaconRegion> beaconRegions;

    public List<BeaconRegion> getBeaconRegions() {
        return beaconRegions;
    }
}
