/*
 * Gson fills a store from JSON, and the getters return each field as parsed. The class is
 * Serializable, so the floors list travels with the store when it is serialized.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A store; floors lists the floor numbers of its floor plans.
 */
public class Store implements Serializable {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("summary")
    @Expose
    private String summary;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("phone")
    @Expose
    private String phone;
    /**
     * lat and lng are boxed Doubles, so a store without coordinates gives null rather than 0.0;
     * check both before placing the store on a map.
     */
    @SerializedName("lat")
    @Expose
    private Double lat;
    @SerializedName("lng")
    @Expose
    private Double lng;
    /**
     * Floor numbers to compare against FloorPlan floor values; the list is null when the JSON has
     * no floors key.
     */
    @SerializedName("floors")
    @Expose
    private List<Integer> floors;
    @SerializedName("offers_count")
    @Expose
    private Integer offersCount;
    /**
     * Primitive boolean, so it is false when the JSON leaves verify_location out.
     */
    @SerializedName("verify_location")
    @Expose
    private boolean verifyLocation;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getPhone() {
        return phone;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public List<Integer> getFloors() {
        return floors;
    }

    public Integer getOffersCount() {
        return offersCount;
    }

    public boolean getVerifyLocation() {
        return verifyLocation;
    }
}
