/*
 * Holds the full details of a good deal on top of a GoodDealLight. parse fills the text, usage
 * conditions, QR code, partner offer type, web link, Play Store link and related shops from server
 * JSON, while title, dates, image and flags are read from the wrapped light object. It moves
 * between Android components as a Parcelable: the light object is written first and then its own
 * strings, and the reading constructor must consume them in the same order. Sharing uses the title
 * plus validity label as subject and the parsed web url as link.
 */
package fr.zenrevan.chorus.model.detailed;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import fr.zenrevan.chorus.interfaces.BoundedToShops;
import fr.zenrevan.chorus.interfaces.Detailed;
import fr.zenrevan.chorus.interfaces.Sharable;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.util.DataUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodDealDetailed implements Detailed, Sharable, Parcelable, BoundedToShops {

    /**
     * Parcelable requires this field; each instance is rebuilt through the private Parcel
     * constructor.
     */
    public static Creator<GoodDealDetailed> CREATOR = new Creator<GoodDealDetailed>() {

        public GoodDealDetailed createFromParcel(Parcel source) {
            return new GoodDealDetailed(source);
        }

        public GoodDealDetailed[] newArray(int size) {
            return new GoodDealDetailed[size];
        }
    };

    private static final String TAG = GoodDealDetailed.class.getSimpleName();
    /**
     * Must be non-null before equals, hashCode, toString, writeToParcel or any delegating getter
     * runs; the no-argument constructor leaves it null.
     */
    private GoodDealLight source = null;
    private String mText;
    private String conditionUtilisation;
    private String mGooglePlayLink;
    private String mShops = null;
    private String mQRCode;
    private String mUrlWeb;
    private String mPartnerType;
    private String mPartnerXitiName;
    private String mPartnerLogo;

    public GoodDealDetailed() {
    }

    /**
     * Reads the light deal and then the nine strings in exactly the order writeToParcel writes
     * them; reordering either side shifts every later value into the wrong field.
     */
    private GoodDealDetailed(Parcel src) {
        this.source = new GoodDealLight(src);
        this.mText = src.readString();
        this.conditionUtilisation = src.readString();
        this.mGooglePlayLink = src.readString();
        this.mShops = src.readString();
        this.mQRCode = src.readString();
        this.mPartnerType = src.readString();
        this.mPartnerXitiName = src.readString();
        this.mPartnerLogo = src.readString();
        this.mUrlWeb = src.readString();
    }

    public GoodDealDetailed(GoodDealLight source) {
        this.source = source;
    }

    @Override
    public Boolean parse(JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                if (array.get(i) instanceof JSONObject) {
                    JSONObject object = (JSONObject) array.get(i);
                    // Check if there are QR codes --> should exists, but just to be sure
                    if (object.has("qr_codes") && object.get("qr_codes") instanceof JSONArray) {
                        JSONArray qrcodes = object.getJSONArray("qr_codes");
                        try {
                            // Only the first entry of qr_codes is read. An empty array or a
                            // missing qr_code key throws and is caught, which leaves mQRCode null,
                            // and an empty string is also turned into null.
                            mQRCode = qrcodes.getJSONObject(0).getString("qr_code");

                            if (mQRCode != null && mQRCode.equalsIgnoreCase("")) {
                                mQRCode = null;
                            }
                        } catch (Exception ex) {
                            mQRCode = null;
                        }
                    }
                    // The plain qrcode key is read after qr_codes, so when both are present it
                    // overrides the array value; an empty string here is kept as is, and isQrCode
                    // still treats it as no code.
                    if (object.has("qrcode")) {
                        mQRCode = object.getString("qrcode");
                    }
                    if (object.has("texte")) {
                        mText = object.getString("texte");
                    }
                    // Get category tag/xiti favorite
                    if (object.has("type_offres") && object.get("type_offres")
                            instanceof JSONArray) {
                        JSONArray offres = object.getJSONArray("type_offres");
                        // Every offer type is visited and each key is taken on its own, so with
                        // two entries the name, xitiName and logo can come from different entries,
                        // each from the last entry that holds it.
                        for (int j = 0; j < offres.length(); j++) {
                            if (offres.get(j) instanceof JSONObject) {
                                JSONObject typeOffer = offres.getJSONObject(j);
                                if (typeOffer.has("name")) {
                                    mPartnerType = typeOffer.getString("name");
                                }
                                if (typeOffer.has("xitiName")) {
                                    mPartnerXitiName = typeOffer.getString("xitiName");
                                }
                                if (typeOffer.has("logo")) {
                                    mPartnerLogo = typeOffer.getString("logo");
                                }
                            }
                        }
                    }
                    // Bon plan redirection external website
                    if (object.has("url_web")) {
                        mUrlWeb = object.getString("url_web");
                    }
                    // Bon plan details
                    if (object.has("condition_utilisation")) {
                        conditionUtilisation = object.getString("condition_utilisation");
                    }
                    // Bon plan google play link promotion
                    if (object.has("lien_promotion_google_play")) {
                        mGooglePlayLink = object.getString("lien_promotion_google_play");
                    }
                    // Shops related to this good deal
                    if (object.has("related_shops") && object.get("related_shops") instanceof
                            JSONArray) {
                        // Same shop encoding as the other detailed models, decoded again by
                        // getBoundedShopIdsArray.
                        mShops = DataUtils.buildPipedBoundedArray(object, "related_shops", "id");
                    }
                }
            }
        } catch (Exception ex) {
            // Any JSON error ends parsing with false; fields already assigned from earlier keys or
            // objects keep their values.
            Log.w(TAG, "Error during parseDeals", ex);
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the wrapped light deal and every parsed string except mUrlWeb, so two deals
        // that differ only by web link are equal; hashCode mixes the same fields, which keeps the
        // two consistent.
        if (this == o) return true;
        if (!(o instanceof GoodDealDetailed)) return false;

        GoodDealDetailed that = (GoodDealDetailed) o;

        if (!source.equals(that.source)) return false;
        if (mText != null ? !mText.equals(that.mText) : that.mText != null) return false;
        if (mGooglePlayLink != null ? !mGooglePlayLink.equals(that.mGooglePlayLink) : that.mGooglePlayLink != null)
            return false;
        if (conditionUtilisation != null ? !conditionUtilisation.equals(that
                .conditionUtilisation) : that.conditionUtilisation != null)
            return false;
        if (mShops != null ? !mShops.equals(that.mShops) : that.mShops != null) return false;
        if (mQRCode != null ? !mQRCode.equals(that.mQRCode) : that.mQRCode != null) return false;
        if (mPartnerType != null ? !mPartnerType.equals(that.mPartnerType) : that.mPartnerType != null)
            return false;
        if (mPartnerXitiName != null ? !mPartnerXitiName.equals(that.mPartnerXitiName) : that
                .mPartnerXitiName != null)
            return false;
        if (mPartnerLogo != null ? !mPartnerLogo.equals(that.mPartnerLogo) : that.mPartnerLogo !=
                null)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = source.hashCode();
        result = 31 * result + (mText != null ? mText.hashCode() : 0);
        result = 31 * result + (mGooglePlayLink != null ? mGooglePlayLink.hashCode() : 0);
        result = 31 * result + (conditionUtilisation != null ? conditionUtilisation.hashCode() : 0);
        result = 31 * result + (mShops != null ? mShops.hashCode() : 0);
        result = 31 * result + (mQRCode != null ? mQRCode.hashCode() : 0);
        result = 31 * result + (mPartnerType != null ? mPartnerType.hashCode() : 0);
        result = 31 * result + (mPartnerXitiName != null ? mPartnerXitiName.hashCode() : 0);
        result = 31 * result + (mPartnerLogo != null ? mPartnerLogo.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public String getBody() {
        // No share body is offered for a good deal; the subject and the link carry the content.
        return null;
    }

    @Override
    public String getSubject() {
        // Title, then a space, then the lower-cased validity label, e.g. "Pizza" and "Until
        // Friday" give "Pizza until friday"; an empty title leaves a leading space.
        String result = "";
        if (!TextUtils.isEmpty(source.getTitle())) {
            result += source.getTitle();
        }
        if (!TextUtils.isEmpty(getValidityDateLabel())) {
            result += " " + source.getValidityDateLabel().toLowerCase();
        }
        return result;
    }

    @Override
    public String getLinkUrl() {
        // The shared link is the url_web value from parse, not a link of the light deal, so it
        // stays null until parse finds that key.
        return mUrlWeb;
    }

    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The light deal writes its fields first; the Parcel constructor reads them back through
        // new GoodDealLight(src).
        this.source.writeToParcel(dest, flags);
        dest.writeString(this.mText);
        dest.writeString(this.conditionUtilisation);
        dest.writeString(this.mGooglePlayLink);
        dest.writeString(this.mShops);
        dest.writeString(this.mQRCode);
        dest.writeString(this.mPartnerType);
        dest.writeString(this.mPartnerXitiName);
        dest.writeString(this.mPartnerLogo);
        dest.writeString(this.mUrlWeb);
    }

    public String getTitle() {
        return this.source.getTitle();
    }

    public boolean isPartner() {
        return source.isPartner();
    }

    public Boolean isSingleUsage() {
        return source.isSingleUsage();
    }

    public boolean isPermanent() {
        return source.isPermanent();
    }

    public String getText() {
        // The raw texte value goes through TextFormatUtils.format on every call, while mText
        // itself stays unformatted.
        return TextFormatUtils.format(mText);
    }

    public String getConditionUtilisation() {
        return this.conditionUtilisation;
    }

    public String getGooglePlayLink() {
        return mGooglePlayLink;
    }

    public String getImageUrl() {
        return source.getImageUrl();
    }

    public String getValidityDateLabel() {
        return source.getValidityDateLabel();
    }

    public String getPartnerType() {
        return mPartnerType;
    }

    public String getPartnerXitiName() {
        return mPartnerXitiName;
    }

    public String getPartnerLogo() {
        return mPartnerLogo;
    }

    public Integer[] getBoundedShopsFavoriteBrandIds() {
        // Delegates to the light deal's favourite brand tags, although the method name says ids.
        return source.getBoundedShopsFavoriteBrandTags();
    }

    @Override
    public int getId() {
        return source.getId();
    }

    @Override
    public Integer[] getBoundedShopIdsArray() {
        return DataUtils.getBoundedArray(mShops);
    }

    public boolean isQrCode() {
        // True only for a non-null, non-empty code, which covers both the null set for a failed
        // qr_codes entry and an empty qrcode value.
        return mQRCode != null && !mQRCode.isEmpty();
    }

    public String getQRCode() {
        return mQRCode;
    }

    public String getShopImageUrl() {
        return source.getShopImageUrl();
    }

    public long getStartDate() {
        return source.getStartDate();
    }

    public long getFinishDate() {
        return source.getFinishDate();
    }

    public int getDisplayType() {
        return source.getDisplayType();
    }
}
