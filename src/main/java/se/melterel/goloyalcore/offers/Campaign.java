/*
 * Gson fills a campaign from JSON, and the getters return its values unchanged. id and offersCount
 * are primitive ints, so missing keys read as 0, and endtime stays the raw string.
 */
package se.melterel.goloyalcore.offers;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A campaign; its offers come from me/campaigns/{id}/offers.
 */
public class Campaign {

    /**
     * The id that goes into me/campaigns/{id}/offers to fetch this campaign's offers.
     */
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("text")
    @Expose
    private String text;
    @SerializedName("summary")
    @Expose
    private String summary;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("endtime")
    @Expose
    private String endtime;
    /**
     * A count sent by the server; nothing in this class ties it to a fetched offer list.
     */
    @SerializedName("offers_count")
    @Expose
    private int offersCount;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getSummary() {
        return summary;
    }

    public String getImage() {
        return image;
    }

    public String getEndtime() {
        return endtime;
    }

    public int getOffersCount() {
        return offersCount;
    }
}
