package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A beacon seen (or gone) near the customer, with the event type of beacons.BeaconEvent.
 */
public class BeaconEventBody {

    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("major")
    @Expose
    private int major;
    @SerializedName("minor")
    @Expose
    private int minor;
    @SerializedName("event")
    @Expose
    private String event;

    public BeaconEventBody(BeaconInfo beacon, String event) {
        this.uuid = beacon.getUuid();
        this.major = beacon.getMajor();
        this.minor = beacon.getMinor();
        this.event = event;
    }
}
