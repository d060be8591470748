/*
 * Holds a catalog entry: title, summary text, image, PDF and web links, start and end timestamps,
 * category and favourite-shop tags, a home-page flag, gender, display format and home image.
 * OrmLite stores it in the catalog_light table keyed by the id column. parse fills it from one
 * JSON object whose details sit in an "items" array, and the Parcelable methods copy it between
 * Android components. The search key, validity label and category id array are derived through
 * TextFormatUtils, DateUtils and DataUtils helpers, and getCustomCourseType tags the object as a
 * CATALOG element.
 */
package fr.zenrevan.chorus.model.light;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.CustomCoursable;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.model.ObjectModel;
import fr.zenrevan.chorus.util.DataUtils;
import fr.zenrevan.chorus.util.DateUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;

import org.json.JSONArray;
import org.json.JSONObject;

@DatabaseTable(tableName = "catalog_light")
public class CatalogLight extends ObjectModel implements CustomCoursable, Parcelable {
  /**
   * Column names for the OrmLite fields below; of these, only id and priority are also read as
   * JSON keys in parse, where the other JSON keys are written as literals.
   */
  public final static String ID_FIELD_NAME = "id";
  public final static String IDX_FIELD_NAME = "idx";
  public final static String PRIORITY_NAME = "priority";
  public final static String TITLE_FIELD_NAME = "title";
  public final static String TEXT_FIELD_NAME = "text";
  public final static String IMAGE_URL_FIELD_NAME = "image_url";
  public final static String PDF_FILE_URL_FIELD_NAME = "pdf_url";
  public final static String LINK_URL_FIELD_NAME = "link_url";
  public final static String STARTING_DATE_FIELD_NAME = "starting_date";
  public final static String FINISHING_DATE_FIELD_NAME = "finishing_date";
  public final static String CATEGORIES_FIELD_NAME = "categories";
  public final static String HP_FIELD_NAME = "hp";
  public final static String GENDER_FIELD_NAME = "gender";
  public final static String FAVORITE_SHOPS_FIELD_NAME = "favorite_shop";
  public final static String SEARCH_KEY_FIELD_NAME = "search_key";
  public final static String DISPLAY_FORMAT_FIELD_NAME = "display_format";
  public final static String IMAGE_HOME_FIELD_NAME = "image_home";

  @DatabaseField(columnName = ID_FIELD_NAME, id = true)
  private int mId;

  /**
   * Position passed to parse, not a value from the JSON; it is parcelled but left out of equals
   * and hashCode.
   */
  @DatabaseField(columnName = IDX_FIELD_NAME)
  private int mIdx;

  @DatabaseField(columnName = TITLE_FIELD_NAME)
  private String mTitle;

  @DatabaseField(columnName = TEXT_FIELD_NAME)
  private String mText;

  @DatabaseField(columnName = IMAGE_URL_FIELD_NAME)
  private String mImageUrl;

  @DatabaseField(columnName = PDF_FILE_URL_FIELD_NAME)
  private String mPdfFileUrl;

  @DatabaseField(columnName = LINK_URL_FIELD_NAME)
  private String mLinkUrl;

  /**
   * Set from the "timestamp" of a dates entry carrying a "start" key; it stays 0 when no such
   * entry exists.
   */
  @DatabaseField(columnName = STARTING_DATE_FIELD_NAME)
  private long mStartingDateInMs;

  @DatabaseField(columnName = FINISHING_DATE_FIELD_NAME)
  private long mFinishingDateInMs;

  /**
   * String built by DataUtils.buildPipedBoundedArray from the "id" of each "cat_shoppings"
   * element; it is reset to null at each parse, so a catalog without that key has no categories
   * left over.
   */
  @DatabaseField(columnName = CATEGORIES_FIELD_NAME)
  private String mCategories;

  @DatabaseField(columnName = HP_FIELD_NAME)
  private boolean mHp;

  @DatabaseField(columnName = GENDER_FIELD_NAME)
  private String mGender;

  @DatabaseField(columnName = FAVORITE_SHOPS_FIELD_NAME)
  private String mFavoriteShops;

  /**
   * Normalized copy of the title from TextFormatUtils.normalizeForSearch, rebuilt each time a
   * title is parsed; it is stored and parcelled but not compared in equals.
   */
  @DatabaseField(columnName = SEARCH_KEY_FIELD_NAME)
  private String mSearchkey;

  @DatabaseField(columnName = DISPLAY_FORMAT_FIELD_NAME)
  private int mDisplayFormat;

  /**
   * Filled only by parse; writeToParcel does not write it and equals and hashCode ignore it, so a
   * copy read from a Parcel holds 0 here.
   */
  @DatabaseField(columnName = PRIORITY_NAME)
  private int mPriority;

  @DatabaseField(columnName = IMAGE_HOME_FIELD_NAME)
  private String mImageHome;



  /**
   * Parcelable creator implementation
   */
  public static Parcelable.Creator<CatalogLight> CREATOR = new Parcelable.Creator<CatalogLight>() {
      public CatalogLight createFromParcel(Parcel in) {
          return new CatalogLight(in);
      }

      public CatalogLight[] newArray(int size) {
          return new CatalogLight[size];
      }
  };

  /**
   * Constructor
   */
  public CatalogLight() {
  }

  /**
   * Constructor for Parcelable interface
   */
  public CatalogLight(Parcel in) {
    // Reads fields in exactly the order writeToParcel writes them; a field added or moved on one
    // side must be matched on the other, or every later read gets the wrong value.
    this.mId = in.readInt();
    this.mIdx = in.readInt();
    this.mTitle = in.readString();
    this.mText = in.readString();
    this.mImageUrl = in.readString();
    this.mPdfFileUrl = in.readString();
    this.mLinkUrl = in.readString();
    this.mStartingDateInMs = in.readLong();
    this.mFinishingDateInMs = in.readLong();
    this.mCategories = in.readString();
    // The flag travels as an int, 1 for true and 0 for false, because writeToParcel writes it that
    // way.
    this.mHp = in.readInt() == 1;
    this.mGender = in.readString();
    this.mFavoriteShops = in.readString();
    this.mSearchkey = in.readString();
    this.mDisplayFormat = in.readInt();
    this.mImageHome = in.readString();
  }

  @Override
  public Boolean parse(JSONObject item, int index) {
    try {
      // Only categories are cleared; every other field keeps its earlier value unless the new JSON
      // supplies it, so reusing an instance can mix data from two parses.
      this.mCategories = null;
      this.mIdx = index;

      if (item.has(ID_FIELD_NAME)) {
        this.mId = Integer.parseInt(item.getString(ID_FIELD_NAME));
      }

      // A priority that cannot be parsed as an int is swallowed by the inner catch and does not
      // fail the whole parse; mPriority then keeps its previous value.
      if (item.has(PRIORITY_NAME)) {
        try {
          this.mPriority = Integer.parseInt(item.getString(PRIORITY_NAME));
        } catch (Exception e) {
          // Nothing
        }
      }


      // Each JSON object in "items" is applied in turn, so when several carry the same key the
      // last one wins; entries that are not objects are skipped.
      if (item.has("items")) {
        JSONArray mEntries = item.getJSONArray("items");
        for (int mMediumCount = 0; mMediumCount < mEntries.length(); mMediumCount++) {
          if (mEntries.get(mMediumCount) instanceof JSONObject) {
            JSONObject mEntry = (JSONObject) mEntries.get(mMediumCount);

            if (mEntry.has("favorites_brands_tags") && mEntry.get("favorites_brands_tags") instanceof JSONArray) {
              // Builds the favourite-shop string from the "tag" of each element of the array.
              mFavoriteShops = DataUtils.buildPipedBoundedArray(mEntry, "favorites_brands_tags", "tag");
            }

            if (mEntry.has("gender")) {
              this.mGender = mEntry.getString("gender");
            }

            // Only the string "1" sets the flag; any other value clears it, and an absent key
            // leaves it unchanged.
            if (mEntry.has("hp_display"))
              if (mEntry.getString("hp_display").equals("1")) {
                this.mHp = true;
              } else {
                this.mHp = false;
              }

            // Retrieving the title
            if (mEntry.has("title")) {
              this.mTitle = mEntry.getString("title");
              this.mSearchkey = TextFormatUtils.normalizeForSearch(this.mTitle);
            }

            // Retrieving the link url
            if (mEntry.has("url_web")) {
              this.mLinkUrl = mEntry.getString("url_web");
            }

            // Retrieving the text
            if (mEntry.has("resume")) {
              this.mText = mEntry.getString("resume");
            }

            // Retrieving the medias
            if (mEntry.has("medias")) {
              // The same "medias" value feeds three DataUtils helpers: the image URL picked with
              // the "media" and "original" keys, the display format and the home image.
              this.mImageUrl = DataUtils.getURLMedia(mEntry.get("medias"), "media", "original");
              this.mDisplayFormat = DataUtils.getDisplayFormat(mEntry.get("medias"));
              this.mImageHome = DataUtils.getImageHome(mEntry.get("medias"));
            }

            // Retrieving the PDF file url
            if (mEntry.has("pdf")) {
              this.mPdfFileUrl = mEntry.getString("pdf");
            }

            // Retrieving the starting and ending dates
            if (mEntry.has("dates") && mEntry.get("dates") instanceof JSONArray) {
              JSONArray mDatesArray = mEntry.getJSONArray("dates");
              // An entry may hold "start", "end" or both; each present key copies that entry's
              // "timestamp", so one entry with both keys sets both dates to the same value. An
              // entry that is not a JSONObject throws ClassCastException and a non-numeric
              // timestamp throws NumberFormatException, and both end in the outer catch.
              for (int mDateCount = 0; mDateCount < mDatesArray.length(); mDateCount++) {
                if (((JSONObject) mDatesArray.get(mDateCount)).has("start")) {
                  this.mStartingDateInMs = Long.parseLong(((JSONObject) mDatesArray.get(mDateCount)).getString("timestamp"));
                }

                if (((JSONObject) mDatesArray.get(mDateCount)).has("end")) {
                  this.mFinishingDateInMs = Long.parseLong(((JSONObject) mDatesArray.get(mDateCount)).getString("timestamp"));
                }
              }
            }

            // Retrieving related categories IDs
            if (mEntry.has("cat_shoppings") && mEntry.get("cat_shoppings") instanceof JSONArray) {
              this.mCategories = DataUtils.buildPipedBoundedArray(mEntry, "cat_shoppings", "id");
            }
          }
        }
      }
    } catch (Exception e) {
      // Any failure returns false after printing the trace; fields assigned before the failure
      // keep their new values.
      e.printStackTrace();
      return false;
    }

    return true;
  }

  @Override
  public boolean equals(Object o) {
    // Compares the content fields; mIdx, mSearchkey and mPriority are not part of equality.
    if (this == o) return true;
    if (!(o instanceof CatalogLight)) return false;

    CatalogLight that = (CatalogLight) o;

    if (mId != that.mId) return false;
    if (mStartingDateInMs != that.mStartingDateInMs) return false;
    if (mFinishingDateInMs != that.mFinishingDateInMs) return false;
    if (mImageUrl != null ? !mImageUrl.equals(that.mImageUrl) : that.mImageUrl != null) return false;
    if (mPdfFileUrl != null ? !mPdfFileUrl.equals(that.mPdfFileUrl) : that.mPdfFileUrl != null)
      return false;
    if (mLinkUrl != null ? !mLinkUrl.equals(that.mLinkUrl) : that.mLinkUrl != null) return false;
    if (mText != null ? !mText.equals(that.mText) : that.mText != null) return false;
    if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
    if (mCategories != null ? !mCategories.equals(that.mCategories) : that.mCategories != null)
      return false;
    if (mHp != that.mHp) return false;
    if (mGender != null ? !mGender.equals(that.mGender) : that.mGender != null) return false;
    if (mFavoriteShops != null ? !mFavoriteShops.equals(that.mFavoriteShops) : that.mFavoriteShops != null)
      return false;
    if (mDisplayFormat != that.mDisplayFormat)
      return false;
    if (mImageHome != null ? !mImageHome.equals(that.mImageHome) : that.mImageHome != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the same fields that equals compares, so equal objects hash alike; each long date
    // is folded to an int by XOR of its high and low 32 bits.
    int result = mId;
    result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
    result = 31 * result + (mText != null ? mText.hashCode() : 0);
    result = 31 * result + (mImageUrl != null ? mImageUrl.hashCode() : 0);
    result = 31 * result + (mPdfFileUrl != null ? mPdfFileUrl.hashCode() : 0);
    result = 31 * result + (mLinkUrl != null ? mLinkUrl.hashCode() : 0);
    result = 31 * result + (int) (mStartingDateInMs ^ (mStartingDateInMs >>> 32));
    result = 31 * result + (int) (mFinishingDateInMs ^ (mFinishingDateInMs >>> 32));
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
    return "CatalogLight{" +
        "mId=" + mId +
        ", mTitle='" + mTitle + '\'' +
        ", mText='" + mText + '\'' +
        ", mImageUrl='" + mImageUrl + '\'' +
        ", mPdfFileUrl='" + mPdfFileUrl + '\'' +
        ", mLinkUrl='" + mLinkUrl + '\'' +
        ", mStartingDateInMs=" + mStartingDateInMs +
        ", mFinishingDateInMs=" + mFinishingDateInMs +
        ", mCategories='" + mCategories + '\'' +
        ", mShops='" + mCategories + '\'' +
        ", mDisplayFormat='" + mDisplayFormat+'\'' +
        ", mImageHome='" + mImageHome+'\'' +
        '}';
  }

  @Override
  public int getId() {
    return this.mId;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here is the contract with the Parcel constructor.
    dest.writeInt(this.mId);
    dest.writeInt(this.mIdx);
    dest.writeString(this.mTitle);
    dest.writeString(this.mText);
    dest.writeString(this.mImageUrl);
    dest.writeString(this.mPdfFileUrl);
    dest.writeString(this.mLinkUrl);
    dest.writeLong(this.mStartingDateInMs);
    dest.writeLong(this.mFinishingDateInMs);
    dest.writeString(this.mCategories);
    dest.writeInt(this.mHp ? 1 : 0);
    dest.writeString(this.mGender);
    dest.writeString(this.mFavoriteShops);
    dest.writeString(this.mSearchkey);
    dest.writeInt(this.mDisplayFormat);
    dest.writeString(this.mImageHome);
  }

  public int getIdx() {
    return mIdx;
  }

  public long getStartDate() { return this.mStartingDateInMs; }

  public long getEndDate() { return this.mFinishingDateInMs; }

  public String getTitle() {
    return this.mTitle;
  }

  public String getText() { return this.mText; }

  public String getLinkUrl() {
    return this.mLinkUrl;
  }

  public String getImageUrl() { return this.mImageUrl; }

  public String getPdfFileUrl() {
    return this.mPdfFileUrl;
  }

  public String getValidityDate() {
    // Delegates to DateUtils with both stored timestamps, including 0 when a date was never
    // parsed.
    return DateUtils.getValidityDateLabel(this.mStartingDateInMs, this.mFinishingDateInMs);
  }

  public Integer[] getBoundedCategoryIdsArray() {
    // Converts the stored categories string back to an Integer array through
    // DataUtils.getBoundedArray; mCategories is null when the last parse found no categories.
    return DataUtils.getBoundedArray(this.mCategories);
  }

  public int getDisplayFormat() { return this.mDisplayFormat; }

  public String getImageHome() { return this.mImageHome; }

  @Override
  public CustomCourseElement.ElementType getCustomCourseType() {
    return CustomCourseElement.ElementType.CATALOG;
  }
}
