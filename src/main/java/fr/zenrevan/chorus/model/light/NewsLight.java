/*
 * Holds one news entry that is filled from a JSON object, stored as a row of the news_light table
 * through OrmLite, and passed between Android components as a Parcel. parse() first checks the
 * displayType/displayFormat pair, which picks the NewsType and the image size to request. It then
 * copies fields out of every object in the "items" array. The Parcel constructor and
 * writeToParcel() must handle the same fields in the same order. mPriority is not written to the
 * Parcel, so it is 0 after unparceling. The getters derive display values such as the first
 * author, the category ids and the event flag.
 */
package fr.zenrevan.chorus.model.light;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.model.ObjectModel;
import fr.zenrevan.chorus.util.DataUtils;
import fr.zenrevan.chorus.util.DateUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each column name comes from the constants below. PRIORITY_NAME is also used as the JSON key in
 * parse().
 */
@DatabaseTable(tableName = "news_light")
public class NewsLight extends ObjectModel implements Parcelable {

    /**
     * Column names for the annotated fields. parse() reads the JSON id through the literal "id",
     * not through ID_FIELD_NAME.
     */
    public static final String AUTHOR_FIELD_NAME = "author";
    public static final String CATEGORIES_FIELD_NAME = "categories";
    public static final String FAVORITE_SHOPS_FIELD_NAME = "favorite_shop";
    public static final String FINISHING_DATE_FIELD_NAME = "finishing_date";
    public static final String HP_FIELD_NAME = "hp";
    public static final String GENDER_FIELD_NAME = "gender";
    public static final String ID_FIELD_NAME = "id";
    public static final String IDX_FIELD_NAME = "idx";
    public static final String IMAGE_URL_FIELD_NAME = "image_url";
    public static final String LINK_URL_FIELD_NAME = "link_url";
    public static final String NEWS_TYPE_FIELD_NAME = "type";
    public static final String RESUME_FIELD_NAME = "resume";
    public static final String STARTING_DATE_FIELD_NAME = "starting_date";
    public static final String TITLE_FIELD_NAME = "title";
    public static final String PRIORITY_NAME = "priority";
    public static final String SEARCH_KEY_FIELD_NAME = "search_key";
    public static final String DISPLAY_FORMAT_FIELD_NAME = "display_format";
    public static final String IMAGE_HOME_FIELD_NAME = "image_home";

    /**
     * Required by Parcelable. It rebuilds an instance through the Parcel constructor, which reads
     * fields in the order writeToParcel() writes them.
     */
    public static Parcelable.Creator<NewsLight> CREATOR = new Parcelable.Creator<NewsLight>() {

        @Override
        public NewsLight createFromParcel(Parcel parcel) {
            return new NewsLight(parcel);
        }

        @Override
        public NewsLight[] newArray(int i) {
            return new NewsLight[i];
        }
    };

    /**
     * Set only by parse(). It is left out of the Parcel, equals(), hashCode() and toString().
     */
    @DatabaseField(columnName = PRIORITY_NAME)
    private int mPriority;

    /**
     * Holds -1 when no publication date with a "start" key has been parsed.
     */
    @DatabaseField(columnName = STARTING_DATE_FIELD_NAME)
    private long mStartingDateInMs;

    @DatabaseField(columnName = FINISHING_DATE_FIELD_NAME)
    private long mFinishingDateInMs;

    /**
     * Primary key column, filled from the JSON "id".
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private int mId;

    /**
     * The position given to parse(). It is parcelled but ignored by equals() and hashCode().
     */
    @DatabaseField(columnName = IDX_FIELD_NAME)
    private int mIdx;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    private String mTitle;

    @DatabaseField(columnName = RESUME_FIELD_NAME)
    private String mResume;

    @DatabaseField(columnName = LINK_URL_FIELD_NAME)
    private String mLinkUrl;

    @DatabaseField(columnName = AUTHOR_FIELD_NAME)
    private String mAuthor;

    @DatabaseField(columnName = IMAGE_URL_FIELD_NAME)
    private String mImageUrl;

    /**
     * Chosen in parse() from displayType: a boolean displayType gives OTHER, and the strings
     * image, video and diaporama give the matching value.
     */
    @DatabaseField(columnName = NEWS_TYPE_FIELD_NAME)
    private NewsType mType;

    /**
     * Piped string built by DataUtils from the JSON categories. getBoundedCategoryIdsArray() turns
     * it back into ids.
     */
    @DatabaseField(columnName = CATEGORIES_FIELD_NAME)
    private String mCategories;

    /**
     * True only when the last parsed hp_display equals "1".
     */
    @DatabaseField(columnName = HP_FIELD_NAME)
    private boolean mHp;

    @DatabaseField(columnName = GENDER_FIELD_NAME)
    private String mGender;

    @DatabaseField(columnName = FAVORITE_SHOPS_FIELD_NAME)
    private String mFavoriteShops;

    /**
     * Normalized copy of the title, rebuilt whenever parse() sets mTitle.
     */
    @DatabaseField(columnName = SEARCH_KEY_FIELD_NAME)
    private String mSearchkey;

    /**
     * Integer taken from the medias data by DataUtils. It is separate from the JSON displayFormat
     * string that parse() checks.
     */
    @DatabaseField(columnName = DISPLAY_FORMAT_FIELD_NAME)
    private int mDisplayFormat;

    @DatabaseField(columnName = IMAGE_HOME_FIELD_NAME)
    private String mImageHome;

    /**
     * Parcelled with writeSerializable(), so a change to the constants also changes what
     * readSerializable() gets back.
     */
    public enum NewsType {
        IMAGE,
        VIDEO,
        DIAPORAMA,
        OTHER
    }

    /**
     * Needed by OrmLite
     */
    public NewsLight() {
        // -1 marks both dates as unset until parse() finds publication dates.
        mStartingDateInMs = -1;
        mFinishingDateInMs = -1;
    }

    /**
     * Reads must mirror writeToParcel() exactly. One read out of order shifts every later field.
     */
    public NewsLight(Parcel parcel) {
        mId = parcel.readInt();
        mIdx = parcel.readInt();
        mTitle = parcel.readString();
        mResume = parcel.readString();
        mLinkUrl = parcel.readString();
        mAuthor = parcel.readString();
        mImageUrl = parcel.readString();
        mStartingDateInMs = parcel.readLong();
        mFinishingDateInMs = parcel.readLong();
        // The cast matches the writeSerializable(mType) call in writeToParcel().
        mType = (NewsType) parcel.readSerializable();
        mCategories = parcel.readString();
        // The boolean travels as an int, 1 for true and 0 for false.
        mHp = parcel.readInt() == 1;
        mGender = parcel.readString();
        mFavoriteShops = parcel.readString();
        mSearchkey = parcel.readString();
        mDisplayFormat = parcel.readInt();
        mImageHome = parcel.readString();
    }

    /**
     * Returns false if any check or conversion throws. Fields assigned before the failure, such as
     * mIdx and mId, keep their new values.
     */
    @Override
    public Boolean parse(JSONObject inputObject, int idx) {

        try {
            // Only mCategories is cleared up front, so a re-parse without categories does not keep
            // old ids. Every other field keeps its old value when its key is absent.
            mCategories = null;
            mIdx = idx;

            if (inputObject.has("id")) {
                // The id is read as a string and then converted, so a numeric or numeric-string id
                // works. A non-integer id throws and parse() returns false.
                mId = Integer.parseInt(inputObject.getString("id"));
            }
            if (inputObject.has(PRIORITY_NAME)) {
                // A bad priority is ignored, and mPriority keeps its previous value (0 on a fresh
                // object).
                try {
                    mPriority = Integer.parseInt(inputObject
                            .getString(PRIORITY_NAME));
                } catch (Exception e) {
                    // nothing to do
                }
            }

            String displayType = null;
            String displayFormat = null;

            // displayType may be a string or a JSON boolean. A boolean becomes the marker
            // "BOOLEAN". Any other type leaves it null and fails the check below.
            if (inputObject.has("displayType")) {
                if (inputObject.get("displayType") instanceof String) {
                    displayType = inputObject.getString("displayType");
                } else if (inputObject.get("displayType") instanceof Boolean) {
                    displayType = "BOOLEAN";
                }
            }

            // Same rule as displayType: a string is kept, a boolean becomes "BOOLEAN", and
            // anything else stays null.
            if (inputObject.has("displayFormat")) {
                if (inputObject.get("displayFormat") instanceof String) {
                    displayFormat = inputObject.getString("displayFormat");
                } else if (inputObject.get("displayFormat") instanceof Boolean) {
                    displayFormat = "BOOLEAN";
                }
            }

            // Both values are required even on the boolean path. For example, displayType false
            // with no displayFormat makes parse() return false.
            if (displayType == null) {
                throw new Exception("displayType not valid for id " + mId);
            }
            if (displayFormat == null) {
                throw new Exception("displayFormat not valid for id " + mId);
            }

            //size of the image to retrieve
            String image_size = "original";

            // The marker, or a string displayType "boolean" in any case, gives OTHER whatever
            // displayFormat holds.
            if (displayType.equalsIgnoreCase("BOOLEAN")) {
                mType = NewsType.OTHER;
            } else if (displayType.equalsIgnoreCase("image")) {
                // For example, displayType "Image" with displayFormat "PORTRAIT" gives size
                // "440_575" and type IMAGE, while "square" makes parse() return false.
                if (displayFormat.equalsIgnoreCase("paysage")) {
                    image_size = "780_438";
                } else if (displayFormat.equalsIgnoreCase("portrait")) {
                    image_size = "440_575";
                } else {
                    throw new Exception("displayFormat not valid for id " + mId + " = " + displayFormat);
                }
                mType = NewsType.IMAGE;
            } else if (displayType.equalsIgnoreCase("video")) {
                // A video requires displayFormat "video" and keeps the "original" image size.
                if (displayFormat.equalsIgnoreCase("video")) {
                } else {
                    throw new Exception("displayFormat not valid for id " + mId + " = " + displayFormat);
                }
                mType = NewsType.VIDEO;
            } else if (displayType.equalsIgnoreCase("diaporama")) {
                // A diaporama requires displayFormat "diaporama" and keeps the "original" image
                // size.
                if (displayFormat.equalsIgnoreCase("diaporama")) {
                } else {
                    throw new Exception("displayFormat not valid for id " + mId + " = " + displayFormat);
                }
                mType = NewsType.DIAPORAMA;
            } else {
                // Any other displayType string is rejected.
                throw new Exception("displayType not valid for id " + mId + " = " + displayType);
            }


            // Every object in "items" is applied in turn, so for each key the last item that has
            // it wins. Entries that are not JSONObjects are skipped.
            if (inputObject.has("items")) {
                JSONArray itemsArray = inputObject
                        .getJSONArray("items");
                for (int j = 0; j < itemsArray.length(); j++) {
                    if (itemsArray.get(j) instanceof JSONObject) {
                        JSONObject data = (JSONObject) itemsArray.get(j);

                        // Read only when the value is an array. Otherwise the previous value
                        // stays.
                        if (data.has("favorites_brands_tags") && data.get("favorites_brands_tags") instanceof  JSONArray) {
                            mFavoriteShops = DataUtils.buildPipedBoundedArray(data,
                                    "favorites_brands_tags", "tag");
                        }

                        if (data.has("gender")) {
                            mGender = data
                                    .getString("gender");
                        }

                        if (data.has("hp_display")) {

                            // Only the exact string "1" sets true. Values such as "true" or "0"
                            // set false.
                            if (data.getString("hp_display").equals("1")) {
                                mHp = true;
                            } else {
                                mHp = false;
                            }
                        }

                        if (data.has("title")) {
                            mTitle = data
                                    .getString("title");

                            // The search key is recomputed from the new title, so the two stay in
                            // step.
                            mSearchkey = TextFormatUtils.normalizeForSearch(mTitle);
                        }
                        if (data.has("resume")) {
                            mResume = data
                                    .getString("resume");
                        }

                        if (data.has("url_web")) {
                            mLinkUrl = data.getString("url_web");
                        }
                        // Only the first author object is used. If that entry is not a JSONObject,
                        // the cast throws and parse() returns false.
                        if (data.has("authors") && data.get("authors") instanceof JSONArray) {

                            JSONArray authorsArray = data
                                    .getJSONArray("authors");
                            if (authorsArray.length() > 0) {

                                if (((JSONObject) authorsArray.get(0)).has("author")) {

                                    mAuthor = ((JSONObject) authorsArray
                                            .get(0))
                                            .getString("author");
                                }
                            }
                        }

                        // Each date entry with a "start" key sets the starting date from its
                        // "timestamp", and each with an "end" key sets the finishing date. An
                        // entry with both keys sets both dates to the same value, and later
                        // entries overwrite earlier ones.
                        if (data.has("publicationDates") && data.get("publicationDates") instanceof JSONArray) {
                            JSONArray datesArray = data
                                    .getJSONArray("publicationDates");
                            for (int dateIdx = 0; dateIdx < datesArray
                                    .length(); dateIdx++) {

                                if (((JSONObject) datesArray.get(dateIdx))
                                        .has("start")) {
                                    // A missing or non-numeric timestamp throws, and parse()
                                    // returns false.
                                    mStartingDateInMs = Long
                                            .parseLong(((JSONObject) datesArray
                                                    .get(dateIdx)).getString("timestamp"));
                                }
                                if (((JSONObject) datesArray.get(dateIdx))
                                        .has("end")) {

                                    mFinishingDateInMs = Long
                                            .parseLong(((JSONObject) datesArray
                                                    .get(dateIdx)).getString("timestamp"));
                                }
                            }
                        }

                        if (data.has("medias")) {
                            // image_size, chosen from displayFormat above, picks which media size
                            // URL is taken.
                            mImageUrl = DataUtils.getURLMedia(data.get("medias"), "media", image_size);
                            mDisplayFormat = DataUtils.getDisplayFormat(data.get("medias"));
                            mImageHome = DataUtils.getImageHome(data.get("medias"));
                        }

                        // Overwrites the null set at the top of parse() only when categories is an
                        // array.
                        if (data.has("categories") && data.get("categories") instanceof JSONArray) {
                            mCategories = DataUtils.buildPipedBoundedArray(data,
                                    "categories", "category");
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The stack trace is printed and the failure is reported only through the false
            // return.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Compares the parsed content but not mIdx, mPriority or mSearchkey.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NewsLight)) return false;

        NewsLight newsLight = (NewsLight) o;

        if (mId != newsLight.mId) return false;
        if (mType != newsLight.mType) return false;
        if (mTitle != null ? !mTitle.equals(newsLight.mTitle) : newsLight.mTitle != null)
            return false;
        if (mResume != null ? !mResume.equals(newsLight.mResume) : newsLight.mResume != null)
            return false;
        if (mLinkUrl != null ? !mLinkUrl.equals(newsLight.mLinkUrl) : newsLight.mLinkUrl != null)
            return false;
        if (mAuthor != null ? !mAuthor.equals(newsLight.mAuthor) : newsLight.mAuthor != null)
            return false;
        if (mStartingDateInMs != newsLight.mStartingDateInMs) return false;
        if (mFinishingDateInMs != newsLight.mFinishingDateInMs) return false;
        if (mImageUrl != null ? !mImageUrl.equals(newsLight.mImageUrl) : newsLight.mImageUrl != null)
            return false;
        if (mCategories != null ? !mCategories.equals(newsLight.mCategories) : newsLight.mCategories != null)
            return false;
        if (mHp != newsLight.mHp) return false;
        if (mGender != null ? !mGender.equals(newsLight.mGender) : newsLight.mGender != null)
            return false;
        if (mFavoriteShops != null ? !mFavoriteShops.equals(newsLight.mFavoriteShops) : newsLight.mFavoriteShops != null)
            return false;
        if (mDisplayFormat != newsLight.mDisplayFormat) return false;
        if (mImageHome != null ? !mImageHome.equals(newsLight.mImageHome) : newsLight.mImageHome != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in the same fields that equals() compares, so equal objects get equal hashes.
        int result = mId;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mResume != null ? mResume.hashCode() : 0);
        result = 31 * result + (mLinkUrl != null ? mLinkUrl.hashCode() : 0);
        result = 31 * result + (mAuthor != null ? mAuthor.hashCode() : 0);
        result = 31 * result + (mImageUrl != null ? mImageUrl.hashCode() : 0);
        // Folds the 64-bit date into an int by XORing its upper and lower halves.
        result = 31 * result + (int) (mStartingDateInMs ^ (mStartingDateInMs >>> 32));
        result = 31 * result + (int) (mFinishingDateInMs ^ (mFinishingDateInMs >>> 32));
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mCategories != null ? mCategories.hashCode() : 0);
        result = 31 * result + (mHp ? 1 : 0);
        result = 31 * result + (mGender != null ? mGender.hashCode() : 0);
        result = 31 * result + (mFavoriteShops != null ? mFavoriteShops.hashCode() : 0);
        result = 10 * result + mDisplayFormat;
        result = 31 * result + (mImageHome != null ? mImageHome.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Debug text. Hp, gender, favorite shops, priority, idx and search key are left out.
        return "NewsLight{" +
                "mId=" + mId +
                ", mType='" + mType + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mResume='" + mResume + '\'' +
                ", mLinkUrl='" + mLinkUrl + '\'' +
                ", mAuthor='" + mAuthor + '\'' +
                ", mImageUrl='" + mImageUrl + '\'' +
                ", mStartingDateInMs=" + mStartingDateInMs +
                ", mFinishingDateInMs=" + mFinishingDateInMs +
                ", mCategories='" + mCategories + '\'' +
                ", mDisplayFormat='" + mDisplayFormat + '\'' +
                ", mImageHome='" + mImageHome + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 because the Parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract the Parcel constructor reads back.
        dest.writeInt(mId);
        dest.writeInt(mIdx);
        dest.writeString(mTitle);
        dest.writeString(mResume);
        dest.writeString(mLinkUrl);
        dest.writeString(mAuthor);
        dest.writeString(mImageUrl);
        dest.writeLong(mStartingDateInMs);
        dest.writeLong(mFinishingDateInMs);
        dest.writeSerializable(mType);
        dest.writeString(mCategories);
        dest.writeInt(mHp ? 1 : 0);
        dest.writeString(mGender);
        dest.writeString(mFavoriteShops);
        dest.writeString(mSearchkey);
        dest.writeInt(mDisplayFormat);
        dest.writeString(mImageHome);
    }

    public int getIdx() {
        return mIdx;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getResume() {
        // The raw resume is stored, and formatting is applied on every call.
        return TextFormatUtils.format(mResume);
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public long getStartDate() {
        // Returns -1 when no start date was parsed.
        return mStartingDateInMs;
    }

    /**
     * Returns the first pipe-separated token. For example, "A|B" gives "A" and "|B" gives "B". An
     * empty string has no tokens and comes back unchanged.
     */
    public String getAuthor() {
        String author = mAuthor;
        if (mAuthor != null) {
            StringTokenizer tokenizer = new StringTokenizer(mAuthor, "|");
            if (tokenizer.hasMoreTokens()) {
                author = tokenizer.nextToken();
            }
        }
        return author;
    }

    public String getValidityDate() {
        // The label depends on both dates, either of which may still be -1.
        return DateUtils.getValidityDateLabel(mStartingDateInMs,
                mFinishingDateInMs);
    }

    public boolean isEvent() {
        // Each call re-parses mCategories, up to three times here. A null or empty array counts as
        // not an event.
        if (getBoundedCategoryIdsArray() != null && getBoundedCategoryIdsArray().length != 0) {
            for (Integer category : getBoundedCategoryIdsArray()) {
                // True as soon as any non-null category id equals Config.EVENT_ID.
                if (category != null && category.intValue() == Config.EVENT_ID) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public NewsType getType() {
        return mType;
    }

    public String getFavoriteShops() {
        return mFavoriteShops;
    }

    public String getGender() {
        return mGender;
    }

    public Integer[] getBoundedCategoryIdsArray() {

        // Converts the piped mCategories string back into ids. Callers such as isEvent() treat a
        // null result as no categories.
        return DataUtils.getBoundedArray(mCategories);
    }

    public int getDisplayFormat() {
        return mDisplayFormat;
    }

    public String getImageHome() {
        return mImageHome;
    }
}
