/*
 * Holds one shop as read from a reply: private fields with getters only and no setters or
 * constructor, so values arrive only when parsing fills the object.
 */
package fr.zenrevan.chorus.network.model;

/**
 * A shop of the stepin whereToShop list. Uses camelCase keys, like UserStepinGiftNet.
 */
public class UserStepinShopNet {
    /**
     * Field names are the camelCase keys, so renaming one stops its value from being read.
     */
    private String oid;
    private String address;
    private String city;
    private String country;
    /**
     * Numeric fields stay 0 when no value is read into them.
     */
    private double geoX;
    private double geoY;
    private String logo;
    private String name;
    private String photo;
    private int stepsToWin;
    private String stepsToWinDate;
    private String zipCode;

    public String getOid() {
        return oid;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getGeoX() {
        return geoX;
    }

    public double getGeoY() {
        return geoY;
    }

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public int getStepsToWin() {
        return stepsToWin;
    }

    public String getStepsToWinDate() {
        return stepsToWinDate;
    }

    public String getZipCode() {
        return zipCode;
    }
}
