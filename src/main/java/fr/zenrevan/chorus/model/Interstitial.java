/*
 * Gson-mapped record holding interstitial image urls for three Android screen densities and two
 * center identifiers; Gson fills the fields through the SerializedName keys, and the class offers
 * getters only.
 */
package fr.zenrevan.chorus.model;

import com.google.gson.annotations.SerializedName;

/**
 * Business logic object for Interstitial
 */
public class Interstitial {

    @SerializedName("center_id")
    private int mCenterId;

    /**
     * Filled from the "mall_id" key, independently of mCenterId.
     */
    @SerializedName("mall_id")
    private int mCenterIdv2;

    @SerializedName("image_android_xxhdpi")
    private String mImageXxhdpi;

    @SerializedName("image_android_xhdpi")
    private String mImageXhdpi;

    @SerializedName("image_android_hdpi")
    private String mImageHdpi;

    public int getCenterId() {
        return mCenterId;
    }

    public String getImageXxhdpi() {
        return mImageXxhdpi;
    }

    public String getImageXhdpi() {
        return mImageXhdpi;
    }

    public String getImageHdpi() {
        return mImageHdpi;
    }

    public int getCenterIdv2() {
        return mCenterIdv2;
    }


}
