package fr.zenrevan.chorus.model.detailed;

import android.os.Parcel;
import android.os.Parcelable;

import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.interfaces.Detailed;
import fr.zenrevan.chorus.interfaces.Sharable;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.TextFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Detailed view of a shop that wraps a ShopLight and adds text, opening hours, phone number and
 * the ids of bound deals, catalogs and news. Most getters, equals, hashCode and toString read
 * through the source, so it must be set before any of them is used.
 */
public class ShopDetailed implements Detailed, Sharable, Parcelable {
  /**
   * Datas
   */
  private ShopLight source = null;

  /**
   * Text
   */
  private String mText;

  /**
   * Opening hours informations
   */
  private String mOpeningHoursLabel;

  /**
   * Phone number
   */
  private String mPhoneNumber;

  /**
   * Bounded good deals ids list
   */
  private ArrayList<String> mListGoodDealIds = new ArrayList<String>();

  /**
   * Bounded catalog ids list
   */
  private ArrayList<String> mListCatalogIds = new ArrayList<String>();

  /**
   * Bounded news ids list
   */
  private ArrayList<String> mListNewsIds = new ArrayList<String>();

  /**
   * Parcelable creator implementation
   */
  public static Parcelable.Creator<ShopDetailed> CREATOR = new Parcelable.Creator<ShopDetailed>() {
      // Rebuilds the instance by reading the fields in the order writeToParcel writes them.
      public ShopDetailed createFromParcel(Parcel in) {
          return new ShopDetailed(in);
      }

      public ShopDetailed[] newArray(int size) {
          return new ShopDetailed[size];
      }
  };

  /* ************************************** Constructors **************************************** */

  /**
   * Default constructor
   */
  public ShopDetailed() {
    // NOTHING
  }

  /**
   * Private constructor for Parcelable interface
   */
  private ShopDetailed(Parcel in) {
    // The wrapped ShopLight is read first because writeToParcel writes it first. Every following
    // read must keep the same order: text, opening hours, phone, then catalog, good deal and news
    // id lists.
    this.source = new ShopLight(in);
    this.mText = in.readString();
    this.mOpeningHoursLabel = in.readString();
    this.mPhoneNumber = in.readString();
    // Catalog ids come before good deal ids here, unlike the field declaration order. This matches
    // writeToParcel, and swapping one side alone would put the ids into the wrong lists.
    this.mListCatalogIds = (ArrayList<String>) in.readSerializable();
    this.mListGoodDealIds = (ArrayList<String>) in.readSerializable();
    this.mListNewsIds = (ArrayList<String>) in.readSerializable();
  }

  /**
   * MAIN constructor
   *
   * @param source
   */
  public ShopDetailed(ShopLight source) {
    this.source = source;
  }

  /* *************************************** Public methods ************************************* */

  /**
   * Special method used to parse JSON object from the WS and extract its informations
   *
   * @param items JSONArray from WS to fill object with
   * @return boolean indicating process status.
   */
  @Override
  public Boolean parse(JSONArray items) {
    // Any exception ends the parse with false, but fields already assigned by earlier items keep
    // their new values.
    try {
      // Reset bounded informations collection
      this.mListGoodDealIds.clear();
      // Ids from an earlier parse are dropped for deals, catalogs and news.
      this.mListCatalogIds.clear();
      this.mListNewsIds.clear();

      // Parsing the items tab
      for (int mItemsCount = 0; mItemsCount < items.length(); mItemsCount++) {
        // Entries that are not JSON objects are skipped. Text, hours and phone are overwritten by
        // each later item that has them, so the last one wins, while ids pile up across all items.
        if (items.get(mItemsCount) instanceof JSONObject) {
          JSONObject item = (JSONObject) items.get(mItemsCount);

          // Retrieving the text
          if (item.has("texte")) {
            this.mText = item.getString("texte");
          }

          // Retrieving the opening hours informations
          if (item.has("horaires_ouverture")) {
            this.mOpeningHoursLabel = item.getString("horaires_ouverture");
          }

          // Retrieving the phone number
          if (item.has("telephone")) {
            this.mPhoneNumber = item.getString("telephone");
          }

          // Retrieving the good deal ids from the field "deals"
          if (item.has("deals") && item.get("deals") instanceof JSONArray) {
            JSONArray deals = (JSONArray) item.get("deals");

            // Retrieving every id from the contained JSON objects
            for (int idx = 0; idx < deals.length(); idx++) {
              // Only object entries carrying an "id" contribute. Duplicate ids are kept, in the
              // order they appear.
              if (deals.get(idx) instanceof JSONObject && ((JSONObject) deals.get(idx)).has("id")) {
                // Add the extracted id into the list
                mListGoodDealIds.add(((JSONObject) deals.get(idx)).getString("id"));
              }
            }
          }

          // Retrieving the catalog id from the field "catalogs"
          if (item.has("catalogs") && item.get("catalogs") instanceof JSONArray) {
            JSONArray catalogs = (JSONArray) item.get("catalogs");

            // Retrieving every id from the contained JSON objects
            for (int idx = 0; idx < catalogs.length(); idx++) {
              if (catalogs.get(idx) instanceof JSONObject && ((JSONObject) catalogs.get(idx)).has("id")) {
                // Add the extracted id into the list
                mListCatalogIds.add(((JSONObject) catalogs.get(idx)).getString("id"));
              }
            }
          }

          // Retrieving the news ids from the field "news"
          if (item.has("news") && item.get("news") instanceof JSONArray) {
            JSONArray news = (JSONArray) item.get("news");

            // Retrieving every id from the contained JSON objects
            for (int idx = 0; idx < news.length(); idx++) {
              if (news.get(idx) instanceof JSONObject && ((JSONObject) news.get(idx)).has("id")) {
                // Adding the extracted id into the list
                mListNewsIds.add(((JSONObject) news.get(idx)).getString("id"));
              }
            }
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }

    return true;
  }

  /**
   * Two ShopDetailed are converted to properties (fields) and compared.
   *
   * @param o the ShopDetailed to compare with
   * @return boolean indicating the results of the operation
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ShopDetailed)) return false;

    ShopDetailed that = (ShopDetailed) o;

    // Throws if this instance was built with the default constructor and never got a source.
    if (!source.equals(that.source)) return false;

    if (mOpeningHoursLabel != null ? !mOpeningHoursLabel.equals(that.mOpeningHoursLabel) : that.mOpeningHoursLabel != null)
      return false;
    if (mPhoneNumber != null ? !mPhoneNumber.equals(that.mPhoneNumber) : that.mPhoneNumber != null)
      return false;
    if (mText != null ? !mText.equals(that.mText) : that.mText != null)
      return false;

    if (mListGoodDealIds != null ? !mListGoodDealIds.equals(that.mListGoodDealIds) : that.mListGoodDealIds != null)
      return false;
    if (mListCatalogIds != null ? !mListCatalogIds.equals(that.mListCatalogIds) : that.mListCatalogIds != null)
      return false;
    if (mListNewsIds != null ? !mListNewsIds.equals(that.mListNewsIds) : that.mListNewsIds != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal instances hash equally. The lists hash by content
    // and order.
    int result = source.hashCode();
    result = 31 * result + (mText != null ? mText.hashCode() : 0);
    result = 31 * result + (mOpeningHoursLabel != null ? mOpeningHoursLabel.hashCode() : 0);
    result = 31 * result + (mPhoneNumber != null ? mPhoneNumber.hashCode() : 0);
    result = 31 * result + (mListGoodDealIds != null ? mListGoodDealIds.hashCode() : 0);
    result = 31 * result + (mListCatalogIds != null ? mListCatalogIds.hashCode() : 0);
    result = 31 * result + (mListNewsIds != null ? mListNewsIds.hashCode() : 0);
    return result;
  }

  /**
   * Override of the default toString replacing the default class + HashCode values returned by
   * this string representation of the object
   */
  @Override
  public String toString() {
    return this.source.toString();
  }

  @Override
  public int getId() {
    return source.getId();
  }

  @Override
  public String getSubject() {
    return this.source.getTitle();
  }

  @Override
  public String getBody() {
    // Returns the raw text, whereas getText returns the formatted version.
    return this.mText;
  }

  @Override
  public String getLinkUrl() {
    return this.source.getLinkUrl();
  }

  /* ********************************** Parcelable interface ************************************ */

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    this.source.writeToParcel(dest, flags);
    dest.writeString(this.mText);
    dest.writeString(this.mOpeningHoursLabel);
    dest.writeString(this.mPhoneNumber);
    dest.writeSerializable(mListCatalogIds);
    dest.writeSerializable(mListGoodDealIds);
    dest.writeSerializable(mListNewsIds);
  }

  /* *********************************** Getters and Setters ************************************ */

  public String getTitle() {
    return this.source.getTitle();
  }

  public String getText() {
    return TextFormatUtils.format(this.mText);
  }

  public String getLogoUrl() {
    return this.source.getLogoUrl();
  }

  public String getPlainImageUrl() {
    return this.source.getPlainImageUrl();
  }

  public String getOpeningHoursLabel() {
    if (StringUtils.isNotBlank(this.mOpeningHoursLabel)) {
      // Null or blank labels give null rather than an empty string. After formatting, only the
      // exact "<br/>" spelling is removed.
      return StringUtils.replace(TextFormatUtils.format(this.mOpeningHoursLabel), "<br/>", "");
    }

    return null;
  }

  public String getAccessLabel() {
    return this.source.getAccessLabel();
  }

  public String getPhoneNumber() {
    return this.mPhoneNumber;
  }

  /**
   * Returns the live list, not a copy. Caller changes alter this object, including its equals and
   * hashCode.
   */
  public ArrayList<String> getBoundedGoodDealIdList() {
    return this.mListGoodDealIds;
  }

  public ArrayList<String> getBoundedCatalogIdList() {
    return this.mListCatalogIds;
  }

  public ArrayList<String> getBoundedNewsIdList() {
    return this.mListNewsIds;
  }

  public ShopLight getShopLight() {
    return source;
  }

  public boolean hasCatalogues() {
    if (mListCatalogIds != null && !mListCatalogIds.isEmpty()) {
      // True only when at least one bound id resolves to a catalog through DataHandler. An empty
      // or null id list returns false without loading anything.
      List<CatalogLight> list = DataHandler.getInstance().loadCatalogsList(DataHandler.CatalogsListType.FOR_LIST_OF_IDS, mListCatalogIds);
      return list != null && !list.isEmpty();
    }

    return false;
  }

  public boolean hasDeals() {
    if (mListGoodDealIds != null && !mListGoodDealIds.isEmpty()) {
      // True only when at least one bound id resolves to a good deal through DataHandler.
      List<GoodDealLight> list = DataHandler.getInstance().loadGoodDealsList(DataHandler.GoodDealsListType.FOR_LIST_OF_IDS, mListGoodDealIds, true);
      return list != null && !list.isEmpty();
    }

    return false;
  }

  public boolean hasNews() {
    if (mListNewsIds != null && !mListNewsIds.isEmpty()) {
      // True only when at least one bound id resolves to a news item through DataHandler.
      List<NewsLight> list = DataHandler.getInstance().loadNewsList(DataHandler.NewsListType.FOR_LIST_OF_IDS, mListNewsIds);
      return list != null && !list.isEmpty();
    }

    return false;
  }
}
