/*
 * Gson model of a store beacon's identifiers, which BeaconUtils compares with ranged beacons and
 * copies into event bodies.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A beacon of a store (iBeacon identifiers).
 */
public class BeaconInfo {

    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("major")
    @Expose
    private int major;
    @SerializedName("minor")
    @Expose
    private int minor;

    /**
     * Null when the server omits it, and such a beacon never matches.
     */
    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
