package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A beacon region as the server lists it.
 */
public class BeaconRegion {

    @SerializedName("uuid")
    @Expose
    private String uuid;
}
