/*
 * Gson fills floor and name from the JSON keys of the same names, and the getters return them
 * unchanged, null when a key is absent.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A floor of the centre.
 */
public class FloorPlan {

    @SerializedName("floor")
    @Expose
    private Integer floor;
    @SerializedName("name")
    @Expose
    private String name;

    public Integer getFloor() {
        return floor;
    }

    public String getName() {
        return name;
    }
}
