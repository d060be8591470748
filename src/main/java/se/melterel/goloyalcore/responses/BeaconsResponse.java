/*
 * Extends BasicResponse with the BeaconInfo list read from the beacons key; getBeacons returns
 * null when that key is absent.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.BeaconInfo;

public class BeaconsResponse extends BasicResponse {

    @SerializedName("beacons")
    @Expose
    private List<BeaconInfo> beacons;

    public List<BeaconInfo> getBeacons() {
        return beacons;
    }
}
