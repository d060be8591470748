/*
 * Holds one deal as a flat record that is filled from a JSON object, stored as a row through
 * ORMLite, and passed between Android components as a Parcel. parse hands off to parseDeals, which
 * resets some fields, reads the top-level keys, then walks the "items" array so that values from
 * later items overwrite earlier ones. List-like data (categories, shops, favorite brand tags) is
 * stored as piped strings built by DataUtils and turned back into Integer arrays by the getters.
 * equals and hashCode cover the same fields, leaving out the search key, display type and order
 * key, and the Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package fr.zenrevan.chorus.model.light;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.CustomCoursable;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.model.ObjectModel;
import fr.zenrevan.chorus.util.DataUtils;
import fr.zenrevan.chorus.util.DateUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance maps to one row of the good_deal_light table; the column-name constants below feed
 * the field annotations, so a column is renamed by editing its constant alone.
 */
@DatabaseTable(tableName = "good_deal_light")
public class GoodDealLight extends ObjectModel implements Parcelable, CustomCoursable{

    private static final String TAG = "GoodDealLight";

    public static final String ID_FIELD_NAME = "id";
    public static final String PRIORITY_NAME = "priority";
    public static final String TITLE_FIELD_NAME = "title";
    public static final String IMAGE_URL_FIELD_NAME = "image_url";
    public static final String SHOP_IMAGE_URL_FIELD_NAME = "shop_image_url";
    public static final String STARTING_DATE_FIELD_NAME = "starting_date";
    public static final String FINISHING_DATE_FIELD_NAME = "finishing_date";
    public static final String IS_SINGLE_USAGE_FIELD_NAME = "is_single_usage";
    public static final String IS_COUPON_FIELD_NAME = "is_coupon";
    public static final String IS_PERMANENT_FIELD_NAME = "is_permanent";
    public static final String CATEGORIES_FIELD_NAME = "categories";
    public static final String SHOPS_FIELD_NAME = "shops";
    public static final String HP_FIELD_NAME = "hp";
    public static final String GENDER_FIELD_NAME = "gender";
    public static final String FAVORITE_SHOPS_FIELD_NAME = "favorite_shop";
    public static final String SEARCH_KEY_FIELD_NAME = "search_key";
    public static final String SPECIAL_DEAL_FIELD_NAME = "special_deal";
    public static final String DISPLAY_TYPE_FIELD_NAME = "display_type";
    public static final String ORDER_FIELD_NAME = "order_key";

    /**
     * Primary key column, so the deal's JSON id identifies the row.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private int mId;

    @DatabaseField(columnName = PRIORITY_NAME)
    private int mPriority;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    private String mTitle;

    @DatabaseField(columnName = IMAGE_URL_FIELD_NAME)
    private String mImageUrl;

    @DatabaseField(columnName = SHOP_IMAGE_URL_FIELD_NAME)
    private String mShopImageUrl;

    /**
     * Raw longs parsed from the JSON "timestamp" strings; they keep their previous value when a
     * parse finds no validityDates entry.
     */
    @DatabaseField(columnName = STARTING_DATE_FIELD_NAME)
    private long mStartingDateInMs;

    @DatabaseField(columnName = FINISHING_DATE_FIELD_NAME)
    private long mFinishingDateInMs;

    /**
     * The three flags are ints, 0 unless the JSON gave a parseable number; parseDeals limits
     * mIsCoupon to 0, 1 or 2.
     */
    @DatabaseField(columnName = IS_SINGLE_USAGE_FIELD_NAME)
    private int mIsSingleUsage;

    @DatabaseField(columnName = IS_COUPON_FIELD_NAME)
    private int mIsCoupon;

    @DatabaseField(columnName = IS_PERMANENT_FIELD_NAME)
    private int mIsPermanent;

    /**
     * Piped string from DataUtils.buildPipedBoundedArray, turned back into an Integer array by
     * getBoundedCategoryIdsArray.
     */
    @DatabaseField(columnName = CATEGORIES_FIELD_NAME)
    private String mCategories;

    @DatabaseField(columnName = SHOPS_FIELD_NAME)
    private String mShops;

    /**
     * True only when hp_display is the exact string "1".
     */
    @DatabaseField(columnName = HP_FIELD_NAME)
    private boolean mHp;

    @DatabaseField(columnName = GENDER_FIELD_NAME)
    private String mGender;

    @DatabaseField(columnName = FAVORITE_SHOPS_FIELD_NAME)
    private String mFavoriteShops;

    /**
     * Normalized copy of the title from TextFormatUtils, recomputed each time parseDeals sets the
     * title.
     */
    @DatabaseField(columnName = SEARCH_KEY_FIELD_NAME)
    private String mSearchkey;

    /**
     * Either 0 or 1 after parsing: only an is_hidden value of 1 survives.
     */
    @DatabaseField(columnName = SPECIAL_DEAL_FIELD_NAME)
    private int mSpecialDeal;

    @DatabaseField(columnName = DISPLAY_TYPE_FIELD_NAME)
    private int mDisplayType;

    /**
     * Set from the order argument of parse; it is not written to the Parcel, so an instance
     * rebuilt from a Parcel has 0 here.
     */
    @DatabaseField(columnName = ORDER_FIELD_NAME)
    private int mOrder;

    /**
     * ORMLite builds rows through a no-argument constructor, so this must stay even though it does
     * nothing.
     */
    public GoodDealLight() {
    }

    /**
     * Fills this deal from its JSON representation.
     *
     * @see ObjectModel#parse(org.json.JSONObject, int)
     */
    @Override
    public Boolean parse(JSONObject json, int order) {
        // The order passed here is stored as mOrder regardless of the JSON content.
        return parseDeals(json, order);
    }

    /**
     * Fills this deal from the given JSON deal.
     *
     * @param jDeals the JSONObject
     * @param order the order key
     * @return true on success, false if parsing failed
     */
    private Boolean parseDeals(JSONObject jDeals, int order) {
        JSONObject jItem;
        JSONArray jItems;

        // The whole body sits in one try block: an error not caught locally (a non-numeric id, a
        // non-object validityDates entry, a missing timestamp) logs a warning and returns false,
        // leaving whatever fields were already assigned.
        try {
            // These fields are cleared on every call so a reused instance does not carry them
            // over; title, images, dates, gender, hp, favorite shops and search key are not
            // cleared and keep earlier values when their keys are absent.
            mCategories = null;
            mShops = null;
            mIsSingleUsage = 0;
            mIsCoupon = 0;
            mIsPermanent = 0;
            mPriority = 0;
            mDisplayType = 0;
            mSpecialDeal = 0;

            mOrder = order;

            // No local catch here, so an id such as "abc" makes the whole parse return false; a
            // missing id leaves mId unchanged (0 for a fresh instance).
            if (jDeals.has("id")) {
                mId = Integer.parseInt(jDeals.getString("id"));
            }

            // Priority falls back to -1 when the key is missing or unparseable: "3" gives 3,
            // "high" gives -1.
            if (jDeals.has("priority")) {
                try {
                    mPriority = Integer.parseInt(jDeals.getString("priority"));
                } catch (Exception ex) {
                    mPriority = -1;
                }
            } else {
                mPriority = -1;
            }

            // Only 1 and 2 are kept: "2" stays 2, "5" or "x" become 0; isPartner relies on this
            // range.
            if (jDeals.has("isVoucher")) {
                try {
                    mIsCoupon = Integer.parseInt(jDeals.getString("isVoucher"));
                    if(mIsCoupon != 1 && mIsCoupon != 2){
                        mIsCoupon = 0;
                    }
                } catch (Exception ex) {
                    mIsCoupon = 0;
                }
            } else {
                mIsCoupon = 0;
            }

            // When displayTypeID is missing, the value stays at the 0 set during the reset above.
            if (jDeals.has("displayTypeID")) {
                try {
                    mDisplayType = Integer.parseInt(jDeals.getString("displayTypeID"));
                } catch (Exception ex) {
                    mDisplayType = 0;
                }
            }

            mSpecialDeal = 0;

            if (jDeals.has("items")) {
                jItems = jDeals.getJSONArray("items");
                // Every object item can set any field, so if two items both carry a title, the
                // last one wins; entries that are not objects are skipped.
                for (int i = 0; i < jItems.length(); i++) {
                    // Check type of item: must be JSONObject else ignored
                    if (jItems.get(i) instanceof JSONObject) {
                        jItem = (JSONObject) jItems.get(i);

                        // The instanceof test means a key holding a non-array value is skipped
                        // instead of making buildPipedBoundedArray fail.
                        if (jItem.has("favorites_brands_tags") && jItem.get("favorites_brands_tags") instanceof JSONArray) {
                            mFavoriteShops = DataUtils.buildPipedBoundedArray(jItem, "favorites_brands_tags", "tag");
                        }

                        if (jItem.has("gender")) {
                            mGender = jItem.getString("gender");
                        }

                        if (jItem.has("hp_display")) {
                            // Exact string match: "1" gives true, while "0", "true" or "01" give
                            // false.
                            if (jItem.getString("hp_display").equals("1")) {
                                mHp = true;

                            } else {
                                mHp = false;
                            }
                        }

                        if (jItem.has("title")) {
                            mTitle = jItem.getString("title");
                            // The search key is derived right after the title so the two always
                            // change together.
                            mSearchkey = TextFormatUtils.normalizeForSearch(mTitle);
                        }

                        if (jItem.has("permanentDeal")) {
                            try {
                                // Any integer is stored as is (for example 2), but isPermanent
                                // only reports true for 1; an unparseable value gives 0.
                                mIsPermanent = Integer.parseInt(jItem.getString("permanentDeal"));
                            } catch(Exception ex){
                                mIsPermanent = 0;
                            }
                        }

                        if (jItem.has("singleUseDeal")) {
                            try {
                                mIsSingleUsage = Integer.parseInt(jItem.getString("singleUseDeal"));
                            } catch(Exception ex){
                                mIsSingleUsage = 0;
                            }
                        }

                        // Each entry is cast to JSONObject, and one with a start or end key must
                        // also carry a timestamp, otherwise the outer catch returns false; an
                        // entry with both keys sets both dates from the same timestamp, and later
                        // entries overwrite earlier ones.
                        if (jItem.has("validityDates") && jItem.get("validityDates") instanceof JSONArray) {

                            JSONArray jValidityDates = jItem.getJSONArray("validityDates");

                            for (int j = 0; j < jValidityDates.length(); j++) {
                                if (((JSONObject) jValidityDates.get(j)).has("start")) {
                                    mStartingDateInMs = Long.parseLong(((JSONObject) jValidityDates.get(j)).getString("timestamp"));
                                }

                                if (((JSONObject) jValidityDates.get(j)).has("end")) {
                                    mFinishingDateInMs = Long.parseLong(((JSONObject) jValidityDates.get(j)).getString("timestamp"));
                                }

                            }

                        }

                        if (jItem.has("medias")) {
                            // Deal and retailer images are looked up through DataUtils.getURLMedia
                            // with the same "media" key and size argument.
                            mImageUrl = DataUtils.getURLMedia(jItem.get("medias"), "media", "781_331");
                        }

                        if (jItem.has("retailers_medias")) {
                            mShopImageUrl = DataUtils.getURLMedia(jItem.get("retailers_medias"), "media", "781_331");
                        }

                        // Falls back to the shop image when the deal image is null or empty; the
                        // result can still be null if the shop image is also missing.
                        if ((mImageUrl == null) || mImageUrl.equalsIgnoreCase("")) {
                            mImageUrl = mShopImageUrl;
                        }

                        if (jItem.has("cat_shoppings") && jItem.get("cat_shoppings") instanceof JSONArray) {
                            // Categories are collected from the "tag" field of each entry, while
                            // shops below use the "id" field.
                            mCategories = DataUtils.buildPipedBoundedArray(jItem, "cat_shoppings", "tag");
                        }

                        if (jItem.has("related_shops") && jItem.get("related_shops") instanceof JSONArray) {
                            mShops = DataUtils.buildPipedBoundedArray(jItem, "related_shops", "id");
                        }

                        if (jItem.has("is_hidden")) {
                            try {
                                // Only 1 marks a special deal; any other number or an unparseable
                                // value gives 0.
                                mSpecialDeal = Integer.parseInt(jItem.getString("is_hidden"));
                                if(mSpecialDeal != 1){
                                    mSpecialDeal = 0;
                                }
                            } catch(Exception ex){
                                mSpecialDeal = 0;
                            }
                        }

                    }
                }
            }

            // Returns true even when there is no items array and only the top-level fields were
            // set.
            return true;

        } catch (Exception e) {
            Log.w(TAG, "Error during parseDeals", e);
            return false;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GoodDealLight)) {
            return false;
        }

        final GoodDealLight that = (GoodDealLight) o;

        // Compares identity, dates, priority, images, title, flags, categories, shops, hp, gender,
        // favorite shops and special deal; mSearchkey, mDisplayType and mOrder are ignored, so two
        // deals that differ only in order key are equal.
        if (this.mFinishingDateInMs != that.mFinishingDateInMs) {
            return false;
        }
        if (this.mId != that.mId) {
            return false;
        }
        if (this.mPriority != that.mPriority) {
            return false;
        }
        if (this.mStartingDateInMs != that.mStartingDateInMs) {
            return false;
        }
        if (this.mImageUrl != null ? !this.mImageUrl.equals(that.mImageUrl) : that.mImageUrl != null) {
            return false;
        }
        if (this.mShopImageUrl != null ? !this.mShopImageUrl.equals(that.mShopImageUrl) : that.mShopImageUrl != null) {
            return false;
        }
        if (this.mTitle != null ? !this.mTitle.equals(that.mTitle) : that.mTitle != null) {
            return false;
        }
        if (this.mIsSingleUsage != that.mIsSingleUsage) {
            return false;
        }
        if (this.mIsCoupon != that.mIsCoupon) {
            return false;
        }
        if (this.mIsPermanent != that.mIsPermanent) {
            return false;
        }

        if (this.mCategories != null ? !this.mCategories.equals(that.mCategories) : that.mCategories != null) {
            return false;
        }

        if (this.mShops != null ? !this.mShops.equals(that.mShops) : that.mShops != null) {
            return false;
        }

        if (this.mHp != that.mHp) {
            return false;
        }

        if (this.mGender != null ? !this.mGender.equals(that.mGender) : that.mGender != null) {
            return false;
        }

        if (this.mFavoriteShops != null ? !this.mFavoriteShops.equals(that.mFavoriteShops) : that.mFavoriteShops != null) {
            return false;
        }

        if (this.mSpecialDeal != that.mSpecialDeal) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same field set as equals, so equal deals always share a hash.
        int result = this.mId;
        result = 31 * result + (this.mTitle != null ? this.mTitle.hashCode() : 0);
        result = 31 * result + (this.mImageUrl != null ? this.mImageUrl.hashCode() : 0);
        result = 31 * result + (this.mShopImageUrl != null ? this.mShopImageUrl.hashCode() : 0);
        // Standard folding of a long: its high 32 bits are XORed into its low 32 bits before the
        // int cast.
        result = 31 * result + (int) (this.mStartingDateInMs ^ (this.mStartingDateInMs >>> 32));
        result = 31 * result + (int) (this.mFinishingDateInMs ^ (this.mFinishingDateInMs >>> 32));
        // The three flags are folded into one weighted term, for example coupon 1, single-use 1,
        // permanent 0 gives 8 + 4 + 0 = 12; different flag combinations can share a term, which
        // equals still tells apart.
        result = 31 * result + (this.mIsCoupon * 8 + this.mIsSingleUsage * 4 + this.mIsPermanent * 2);
        result = 31 * result + this.mPriority;
        result = 31 * result + (this.mCategories != null ? this.mCategories.hashCode() : 0);
        result = 31 * result + (this.mShops != null ? this.mShops.hashCode() : 0);
        result = 31 * result + (this.mHp ? 1 : 0);
        result = 31 * result + (this.mGender != null ? this.mGender.hashCode() : 0);
        result = 31 * result + (this.mFavoriteShops != null ? this.mFavoriteShops.hashCode() : 0);
        result = 31 * result + this.mSpecialDeal;

        return result;
    }

    @Override
    public String toString() {
        // Covers most fields but leaves out the shop image, hp, gender, favorite shops, search key
        // and order key.
        return "GoodDealLight{" +
                ", mId=" + mId +
                ", mPriority=" + mPriority +
                ", mTitle='" + mTitle + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mStartingDateInMs=" + mStartingDateInMs +
                ", mFinishingDateInMs=" + mFinishingDateInMs +
                ", mIsSingleUsage='" + mIsSingleUsage + '\'' +
                ", mIsCoupon='" + mIsCoupon + '\'' +
                ", mIsPermanent='" + mIsPermanent + '\'' +
                ", mCategories='" + mCategories + '\'' +
                ", mShops='" + mShops + '\'' +
                ", mSpecialDeal='" + mSpecialDeal + '\'' +
                ", mDisplayType='" + mDisplayType + '\'' +
                '}';
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcelled data holds no file descriptors.
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one method
     * must be added at the same position in the other, or every later value is read out of place.
     */
    public GoodDealLight(Parcel in) {
        this.mId = in.readInt();
        this.mPriority = in.readInt();
        this.mTitle = in.readString();
        this.mImageUrl = in.readString();
        this.mShopImageUrl = in.readString();
        this.mStartingDateInMs = in.readLong();
        this.mFinishingDateInMs = in.readLong();
        this.mIsSingleUsage = in.readInt();
        this.mIsCoupon = in.readInt();
        this.mIsPermanent = in.readInt();
        this.mCategories = in.readString();
        this.mShops = in.readString();
        // Any nonzero int reads back as true, matching the 1 or 0 written by writeToParcel.
        this.mHp = (in.readInt() != 0);
        this.mGender = in.readString();
        this.mFavoriteShops = in.readString();
        this.mSearchkey = in.readString();
        this.mSpecialDeal = in.readInt();
        this.mDisplayType = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order key is not written, so receivers see the deal with mOrder at 0.
        dest.writeInt(this.mId);
        dest.writeInt(this.mPriority);
        dest.writeString(this.mTitle);
        dest.writeString(this.mImageUrl);
        dest.writeString(this.mShopImageUrl);
        dest.writeLong(this.mStartingDateInMs);
        dest.writeLong(this.mFinishingDateInMs);
        dest.writeInt(this.mIsSingleUsage);
        dest.writeInt(this.mIsCoupon);
        dest.writeInt(this.mIsPermanent);
        dest.writeString(this.mCategories);
        dest.writeString(this.mShops);
        dest.writeInt(this.mHp ? 1 : 0);
        dest.writeString(this.mGender);
        dest.writeString(this.mFavoriteShops);
        dest.writeString(this.mSearchkey);
        dest.writeInt(this.mSpecialDeal);
        dest.writeInt(this.mDisplayType);
    }

    /**
     * Android looks up this CREATOR field to rebuild instances and arrays from a Parcel; it hands
     * off to the Parcel constructor.
     */
    public static Creator<GoodDealLight> CREATOR = new Creator<GoodDealLight>() {
        @Override
        public GoodDealLight createFromParcel(final Parcel source) {
            return new GoodDealLight(source);
        }

        @Override
        public GoodDealLight[] newArray(final int size) {
            return new GoodDealLight[size];
        }
    };

    public int getPriority() {
        return mPriority;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getShopImageUrl() {
        return mShopImageUrl;
    }

    public String getAnyImageUrl() {
        // Prefers the deal image, then the shop image, else null; isNotBlank also rejects
        // whitespace-only URLs, which the empty-string fallback in parseDeals lets through.
        return (StringUtils.isNotBlank(getImageUrl()) ? getImageUrl() : (StringUtils.isNotBlank(getShopImageUrl()) ? getShopImageUrl() : null));
    }

    public String getValidityDateLabel(){
        // Hands both raw timestamps to DateUtils, which builds the label; a missing date is passed
        // on as whatever value the field holds.
        return DateUtils.getValidityDateLabel(mStartingDateInMs, mFinishingDateInMs);
    }

    public boolean isSingleUsage(){
        // Only the value 1 counts, so a stored 2 reads as false.
        return mIsSingleUsage == 1;
    }

    public boolean isPermanent(){
        return mIsPermanent == 1;
    }

    public long getStartDate(){
        return this.mStartingDateInMs;
    }

    public long getFinishDate(){
        return this.mFinishingDateInMs;
    }

    public Integer[] getBoundedShopIdsArray(){
        // The stored piped string is handed to DataUtils as is, including null.
        return DataUtils.getBoundedArray(mShops);
    }

    public Integer[] getBoundedCategoryIdsArray(){
        return DataUtils.getBoundedArray(mCategories);
    }

    public Integer[] getBoundedShopsFavoriteBrandTags(){
        // Unlike the two getters above, a missing favorite-brand string returns null here without
        // calling DataUtils.
        if(mFavoriteShops == null){
            return null;
        }
        return DataUtils.getBoundedArray(mFavoriteShops);
    }

    public boolean isPartner(){
        // True for voucher values 1 or 2, the only nonzero values parseDeals keeps.
        return (this.mIsCoupon == 1 || this.mIsCoupon == 2);
    }

    public int getSpecialDeal(){
        return this.mSpecialDeal;
    }

    public int getDisplayType(){
        return this.mDisplayType;
    }

    @Override
    public CustomCourseElement.ElementType getCustomCourseType() {
        // Tags this object as a good-deal element for code that works with CustomCoursable items.
        return CustomCourseElement.ElementType.GOOD_DEAL;
    }
}
