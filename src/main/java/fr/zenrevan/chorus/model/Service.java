/*
 * Maps one service entry from an API JSON response onto an ORMLite row of table "service" and
 * exposes it through getters. parse reads the outer id, then walks every object in the "items"
 * array; a later item overwrites fields set by an earlier one. It keeps the booking flag and the
 * service type in locals, and only after the loop decides whether the booking URL is kept and
 * which toilet or parking flag is set. Related shop ids are stored as one pipe-joined string,
 * which getBoundedShopIdsArray turns back into an array through DataUtils. equals and hashCode
 * compare the parsed content but leave out mOrder and mIdx.
 */
package fr.zenrevan.chorus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.util.DataUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

@DatabaseTable(tableName = "service")
public class Service extends ObjectModel {

    // ---------------------------------------------------
    // Static
    // ---------------------------------------------------

    public final static String ID_FIELD_NAME                    = "id";
    /**
     * Each constant names a column, and the annotated fields below use these same constants, so
     * changing a value changes the column the field maps to.
     */
    public static final String TITLE_FIELD_NAME                 = "title";
    public static final String TITLESCROLL_FIELD_NAME           = "title_scroll";
    public static final String TEXT_FIELD_NAME                  = "text";
    public static final String PHONE_NUMBER_FIELD_NAME          = "phone_number";
    public static final String IMAGE_URL_FIELD_NAME             = "image_url";
    public static final String SERVICE_SHOPS_FIELD_NAME         = "shops";
    public static final String PICTO_MENU_URL_FIELD_NAME        = "picto_menu";
    public static final String PICTO_MENU_SELECTED_URL_FIELD_NAME    = "picto_menu_selected";
    public static final String ORDER_FIELD_NAME                 = "order_key";
    public static final String IDX_FIELD_NAME                   = "idx";
    public static final String BOOK_URL_FIELD_NAME              = "book_url";
    public static final String IS_TOILETS_FIELD_NAME            = "is_toilets";
    public static final String IS_PARKING_FIELD_NAME            = "is_parking";
    public static final String IS_GENERIC_FIELD_NAME            = "is_generic";

    private static final String TAG = "Service";

    // ---------------------------------------------------
    // Columns
    // ---------------------------------------------------

    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private int mId;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    private String mTitle;

    @DatabaseField(columnName = TITLESCROLL_FIELD_NAME)
    private String mTitleScroll;

    @DatabaseField(columnName = TEXT_FIELD_NAME)
    private String mText;

    @DatabaseField(columnName = PHONE_NUMBER_FIELD_NAME)
    private String mPhoneNumber;

    @DatabaseField(columnName = IMAGE_URL_FIELD_NAME)
    private String mImageUrl;

    /**
     * Related shop ids joined with "|", e.g. "12|7|40"; it is null when the last related_shops
     * array that was parsed gave no ids.
     */
    @DatabaseField(columnName = SERVICE_SHOPS_FIELD_NAME)
    private String mShops;

    @DatabaseField(columnName = PICTO_MENU_URL_FIELD_NAME)
    private String mPictoMenuUrl;

    @DatabaseField(columnName = PICTO_MENU_SELECTED_URL_FIELD_NAME)
    private String mPictoMenuSelectedUrl;

    @DatabaseField(columnName = BOOK_URL_FIELD_NAME)
    private String mBookUrl;

    /**
     * Receives the same value as mIdx: the item's position in the API response.
     */
    @DatabaseField(columnName = ORDER_FIELD_NAME)
    private int mOrder;

    @DatabaseField(columnName = IDX_FIELD_NAME)
    private int mIdx;

    /**
     * Stored as 0 or 1 rather than boolean; it is set from the service type only after all items
     * have been read.
     */
    @DatabaseField(columnName = IS_TOILETS_FIELD_NAME)
    private int mIsToilets;

    @DatabaseField(columnName = IS_PARKING_FIELD_NAME)
    private int mIsParking;

    @DatabaseField(columnName = IS_GENERIC_FIELD_NAME)
    private boolean mIsGeneric;

    // ---------------------------------------------------
    // Constructors
    // ---------------------------------------------------

    public Service() {
        // empty constructor for ORMLite
    }

    // ---------------------------------------------------
    // Methods
    // ---------------------------------------------------
    @Override
    public Boolean parse(JSONObject pJsonNode, int pIdx) {
        // Any exception in here, such as a non-numeric id or a related shop entry that is not an
        // object, makes parse log the error and return false. Fields assigned before the failure
        // keep their new values. Both flags are reset first, so an instance that is parsed again
        // does not keep flags from the previous parse.
        try {

            // default values
            mIsToilets = 0;
            mIsParking = 0;

            // store position in API response
            mIdx = pIdx;

            // parse elements
            if (pJsonNode.has("id")) {
                // The id is taken as text and parsed, so a non-numeric value throws
                // NumberFormatException and makes parse fail.
                mId = Integer.parseInt(pJsonNode.getString("id"));
            }
            // These locals accumulate across all items and are applied after the loop; a
            // serviceType of -1 means no type was seen, which sets neither flag.
            String canBook = null;
            int serviceType = -1;
            if (pJsonNode.has("items")) {
                JSONArray items = pJsonNode.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // Entries that are not JSON objects are skipped without error.
                    if (items.get(i) instanceof JSONObject) {
                        JSONObject jItem = (JSONObject) items.get(i);

                        if (jItem.has("title")) {
                            mTitle = jItem.optString("title");
                        }

                        if (jItem.has("formated_title_for_apps")) {
                            mTitleScroll = jItem.optString("formated_title_for_apps");
                        }

                        if (jItem.has("description")) {
                            mText = jItem.optString("description");
                        }

                        if (jItem.has("phone")) {
                            mPhoneNumber = jItem.optString("phone");
                        }

                        if (jItem.has("medias")) {
                            mImageUrl = DataUtils.getURLMedia(jItem.get("medias"), "media", "80_80m");
                        }

                        if (jItem.has("pictos")) {
                            // The same pictos value feeds both icon URLs, using "primary" for the
                            // normal icon and "secondary" for the selected one.
                            mPictoMenuUrl = DataUtils.getURLMedia(jItem.get("pictos"), "media", "primary");
                            mPictoMenuSelectedUrl = DataUtils.getURLMedia(jItem.get("pictos"), "media", "secondary");
                        }

                        if (jItem.has("serviceType")) {
                            // optInt yields 0 when the value cannot be read as an int, and 0 later
                            // marks the service as parking.
                            serviceType = jItem.optInt("serviceType");
                        }

                        if (jItem.has("canBook")) {
                            canBook = jItem.getString("canBook");
                            // An empty string is turned into null so that the check after the loop
                            // treats it as if canBook were absent.
                            if (canBook != null && canBook.equalsIgnoreCase("")) {
                                canBook = null;
                            }
                        }

                        if (jItem.has("bookUri")) {
                            mBookUrl = jItem.getString("bookUri");
                            // A blank bookUri becomes null; a non-blank one can still be dropped
                            // after the loop unless canBook is "1".
                            if (mBookUrl != null && mBookUrl.equalsIgnoreCase("")) {
                                mBookUrl = null;
                            }
                        }

                        if (jItem.has("generic_service")) {
                            String nullable = jItem.getString("generic_service");
                            // Only the exact string "1" marks the service as generic; any other
                            // value, such as "true", sets it to false.
                            mIsGeneric = nullable.equals("1");
                        }

                        if (jItem.has("related_shops")) {
                            // A related_shops value that is not an array is ignored and leaves
                            // mShops unchanged.
                            if (jItem.get("related_shops") instanceof JSONArray) {
                                JSONArray relatedShops = jItem.getJSONArray("related_shops");
                                ArrayList<Integer> shopsIds = new ArrayList<>();

                                for (int j = 0; j < relatedShops.length(); j++) {
                                    // Each entry is cast to JSONObject, so an entry of another
                                    // type throws and fails the parse; entries without an id are
                                    // skipped.
                                    if (((JSONObject) relatedShops.get(j)).has("id")) {
                                        shopsIds.add(Integer.parseInt(((JSONObject) relatedShops.get(j)).getString("id")));
                                    }
                                }

                                // mShops is reset before joining, so it reflects only this array.
                                // For example, ids [12, 7] give "12", then "12|7"; an empty array
                                // leaves it null.
                                mShops = null;
                                for (Integer shopId : shopsIds) {
                                    if (mShops == null) { // first entry
                                        mShops = String.valueOf(shopId);
                                    } else { // next entry
                                        mShops = mShops + "|" + shopId;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The booking URL survives only when canBook is "1". For example, canBook "0" or a
            // missing canBook clears mBookUrl even if bookUri was given.
            if (canBook == null || !canBook.equalsIgnoreCase("1")) {
                mBookUrl = null;
            }

            mOrder = pIdx;

            // A serviceType of 1 marks toilets and 0 marks parking; any other value, including -1
            // for an absent type, leaves both flags at 0.
            if (serviceType == 1) {
                mIsToilets = 1;
            } else if (serviceType == 0) {
                mIsParking = 1;
            }

        } catch (Exception e) {
            Timber.w("Error parsing service", e);
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return "Service{" +
                "mId=" + mId +
                ", mTitle='" + mTitle + '\'' +
                ", mTitleScroll='" + mTitleScroll + '\'' +
                ", mText='" + mText + '\'' +
                ", mPhoneNumber='" + mPhoneNumber + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mIsToilets='" + mIsToilets + '\'' +
                ", mIsParking='" + mIsParking + '\'' +
                ", mShops=" + mShops +
                ", mIsGeneric" + mIsGeneric +
                ", mPictoMenuUrl='" + mPictoMenuUrl + '\'' +
                ", mPictoMenuSelectedUrl='" + mPictoMenuSelectedUrl + '\'' +
                ", mBookUrl='" + mBookUrl + '\'' +
                '}';
    }

    /**
     * Two instances are equal when their id and all parsed content fields match, even if they came
     * from different positions (mOrder and mIdx differ).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Service service = (Service) o;

        if (mId != service.mId) return false;
        if (mPhoneNumber != null ? !mPhoneNumber.equals(service.mPhoneNumber) : service.mPhoneNumber != null)
            return false;
        if (mImageUrl != null ? !mImageUrl.equals(service.mImageUrl) : service.mImageUrl != null)
            return false;
        if (mText != null ? !mText.equals(service.mText) : service.mText != null) return false;
        if (mTitle != null ? !mTitle.equals(service.mTitle) : service.mTitle != null) return false;
        if (mTitleScroll != null ? !mTitleScroll.equals(service.mTitleScroll) : service.mTitleScroll != null)
            return false;
        if (mIsToilets != service.mIsToilets) return false;
        if (mIsParking != service.mIsParking) return false;
        if (mIsGeneric != service.mIsGeneric) return false;
        if (mShops != null ? !mShops.equals(service.mShops) : service.mShops != null) return false;
        if (mPictoMenuUrl != null ? !mPictoMenuUrl.equals(service.mPictoMenuUrl) : service.mPictoMenuUrl != null)
            return false;
        if (mPictoMenuSelectedUrl != null ? !mPictoMenuSelectedUrl.equals(service.mPictoMenuSelectedUrl) : service.mPictoMenuSelectedUrl != null)
            return false;

        return mBookUrl != null ? mBookUrl.equals(service.mBookUrl) : service.mBookUrl == null;
    }

    @Override
    public int hashCode() {
        int result = mId;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mTitleScroll != null ? mTitleScroll.hashCode() : 0);
        result = 31 * result + (mText != null ? mText.hashCode() : 0);
        result = 31 * result + (mImageUrl != null ? mImageUrl.hashCode() : 0);
        result = 31 * result + (mPhoneNumber != null ? mPhoneNumber.hashCode() : 0);
        // The three flags are packed into one term: generic adds 4, toilets 2 and parking 1. For
        // example, toilets alone gives 2, and generic plus parking gives 5, so each 0/1
        // combination adds a distinct value from 0 to 7.
        result = 31 * result + (mIsGeneric ? 4 : 0) + mIsToilets * 2 + mIsParking;
        result = 31 * result + (mShops != null ? mShops.hashCode() : 0);
        result = 31 * result + (mPictoMenuUrl != null ? mPictoMenuUrl.hashCode() : 0);
        result = 31 * result + (mPictoMenuSelectedUrl != null ? mPictoMenuSelectedUrl.hashCode() : 0);
        result = 31 * result + (mBookUrl != null ? mBookUrl.hashCode() : 0);

        return result;
    }

    // ---------------------------------------------------
    // Getters
    // ---------------------------------------------------

    public int getIdx() {
        return mIdx;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getTitleScroll() {
        return mTitleScroll;
    }

    /**
     * The stored text is passed through TextFormatUtils.format on every call; the raw value is not
     * returned.
     */
    public String getText() {
        return TextFormatUtils.format(mText);
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Splits the pipe-joined mShops string through DataUtils.getBoundedArray.
     */
    public Integer[] getBoundedShopIdsArray() {
        return DataUtils.getBoundedArray(mShops);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public boolean isGeneric() {
        return mIsGeneric;
    }

    public String getPictoMenuUrl() {
        return mPictoMenuUrl;
    }

    public String getPictoMenuSelectedUrl() {
        return mPictoMenuSelectedUrl;
    }

    public String getBookUrl() {
        return mBookUrl;
    }

    /**
     * Returns true only when the stored flag is exactly 1.
     */
    public boolean isParking() {
        return mIsParking == 1;
    }
}
