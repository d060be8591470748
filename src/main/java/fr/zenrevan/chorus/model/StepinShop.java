/*
 * Mutable holder for one shop's data, built with the empty constructor and filled through its
 * setters; every field starts at null or 0 until set. Getters exist for the id, address, name,
 * photo and step count only.
 */
package fr.zenrevan.chorus.model;

/**
 * A shop where stepin steps can be won (StepinData's shop list), filled from UserStepinShopNet.
 */
public class StepinShop {

    private String oid;

    private String address;

    private String city;

    private String country;

    /**
     * Coordinates are stored as given, with no conversion or range check.
     */
    private double geoX;

    private double geoY;

    private String logo;

    private String name;

    private String photo;

    /**
     * Number of steps to win at this shop; 0 until set.
     */
    private int stepsToWin;

    /**
     * Kept as text, not parsed into a date.
     */
    private String stepsToWinDate;

    private String zipCode;

    /**
     * No-argument constructor, so a shop can be created empty and filled one setter at a time.
     */
    public StepinShop() {
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setGeoX(double geoX) {
        this.geoX = geoX;
    }

    public void setGeoY(double geoY) {
        this.geoY = geoY;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public int getStepsToWin() {
        return stepsToWin;
    }

    public void setStepsToWin(int stepsToWin) {
        this.stepsToWin = stepsToWin;
    }

    public void setStepsToWinDate(String stepsToWinDate) {
        this.stepsToWinDate = stepsToWinDate;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
