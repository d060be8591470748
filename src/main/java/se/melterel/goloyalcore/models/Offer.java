/*
 * Gson fills each field from the JSON key in its SerializedName, and each getter returns that
 * field as read. The class implements Serializable, so every value it holds must be serializable
 * too.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An offer of a store. Banner text and colour are free JSON values (null when unset).
 */
public class Offer implements Serializable {

    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("summary")
    @Expose
    private String summary;
    @SerializedName("description")
    @Expose
    private String description;
    @SerializedName("store")
    @Expose
    private String store;
    /**
     * Primitive int, so a missing store_id reads as 0 rather than null, unlike the Integer id.
     */
    @SerializedName("store_id")
    @Expose
    private int storeId;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("logo")
    @Expose
    private String logo;
    /**
     * Also a primitive, so an offer without points reads as 0.
     */
    @SerializedName("points")
    @Expose
    private int points;
    /**
     * The JSON key public is a Java keyword, so the field is named isPublic; it is false when the
     * key is absent.
     */
    @SerializedName("public")
    @Expose
    private boolean isPublic;
    @SerializedName("use_qr")
    @Expose
    private boolean useQr;
    /**
     * Kept as the raw JSON string; this class does no date parsing.
     */
    @SerializedName("enddate")
    @Expose
    private String enddate;
    /**
     * Declared as Object, so Gson keeps whatever JSON type arrives: a string stays a String, a
     * number becomes a Double and an object becomes a map. Callers must check the type before use.
     */
    @SerializedName("banner_text")
    @Expose
    private Object bannerText;
    @SerializedName("banner_color")
    @Expose
    private Object bannerColor;

    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getStore() {
        return store;
    }

    public int getStoreId() {
        return storeId;
    }

    public String getImage() {
        return image;
    }

    public String getLogo() {
        return logo;
    }

    public int getPoints() {
        return points;
    }

    public boolean getUseQr() {
        return useQr;
    }

    public String getEnddate() {
        return enddate;
    }

    public Object getBannerText() {
        return bannerText;
    }

    public Object getBannerColor() {
        return bannerColor;
    }

    public boolean getPublic() {
        return isPublic;
    }
}
