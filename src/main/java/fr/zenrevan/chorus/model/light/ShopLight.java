package fr.zenrevan.chorus.model.light;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.CustomCoursable;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.model.ObjectModel;
import fr.zenrevan.chorus.util.DataUtils;
import fr.zenrevan.chorus.util.TextFormatUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A light version of a shop, stored in the "shop_light" table.
 */
@DatabaseTable(tableName = "shop_light")
public class ShopLight extends ObjectModel implements CustomCoursable, Parcelable {

	/** The name of the id field for the SQL table. */
	public static final String ID_FIELD_NAME = "id";

	/**
	 * Holds the position passed to parse as order.
	 */
	public static final String IDX_FIELD_NAME = "idx";

	/** The name of the title field for the SQL table. */
	public static final String TITLE_FIELD_NAME = "title";

	/** The name of the priority field for the SQL table. */
	public static final String PRIORITY_NAME = "priority";

	/** The ame of the linkTo field for the SQL table. */
	public static final String LINK_URL_FIELD_NAME = "link_url";

	/** The name of the logoUrl field for the SQL table. */
	public static final String LOGO_URL_FIELD_NAME = "logo_url";

	/** The name of the plain_image_url field for the SQL table. */
	public static final String PLAIN_IMAGE_URL_FIELD_NAME = "plain_image_url";

	/** The ame of the access field for the SQL table. */
	public static final String ACCESS_LABEL_FIELD_NAME = "access_label";

	/** The name of the order field for the SQL table. */
	public static final String ORDER_FIELD_NAME = "order_key";

	/** The name of the catalogs_count field for the SQL table. */
	public static final String CATALOGS_COUNT_FIELD_NAME = "catalogs_count";

	/** The name of the deals_count field for the SQL table. */
	public static final String DEALS_COUNT_FIELD_NAME = "deals_count";

	/** The name of the is_restaurant field for the SQL table. */
	public static final String IS_RESTAURANT_FIELD_NAME = "is_restaurant";

	/** The name of the is_shopping field for the SQL table. */
	public static final String IS_SHOPPING_FIELD_NAME = "is_shopping";

	/** The name of the is_service field for the SQL table. */
	public static final String IS_SERVICE_FIELD_NAME = "is_service";

	/** The name of the categories field for the SQL table. */
	public static final String CATEGORIES_FIELD_NAME = "categories";

	public static final String FAVORITES_FIELD_NAME = "favorites";

	public static final String FAVORITE_CATEGORIES_FIELD_NAME = "favorite_categories";

	public static final String SEARCH_KEY_FIELD_NAME = "search_key";

	public static final String HP_FIELD_NAME = "hp";

	/** Data identifiant for the shop */
	@DatabaseField(columnName = ID_FIELD_NAME, id = true)
	private int mId;

	/** Index in shop list */
	@DatabaseField(columnName = IDX_FIELD_NAME)
	private int mIdx;

	/** Data for the shop title */
	@DatabaseField(columnName = TITLE_FIELD_NAME)
	private String mTitle;

	/** Data for the shop priority */
	@DatabaseField(columnName = PRIORITY_NAME)
	private int mPriority;

	/** Data for the url of the shop link */
	@DatabaseField(columnName = LINK_URL_FIELD_NAME)
	private String mLinkUrl;

	/** Data for the accessLabel label of the shop */
	@DatabaseField(columnName = ACCESS_LABEL_FIELD_NAME)
	private String mAccessLabel;

	/** Data for the shop number of catalog */
	@DatabaseField(columnName = CATALOGS_COUNT_FIELD_NAME)
	private int mCatalogsCount;

	/** Data for the shop number of deals */
	@DatabaseField(columnName = DEALS_COUNT_FIELD_NAME)
	private int mDealsCount;

	/** Data for the shop image logo url */
	@DatabaseField(columnName = LOGO_URL_FIELD_NAME)
	private String mLogoUrl;

	/** Data for the shop image plain url */
	@DatabaseField(columnName = PLAIN_IMAGE_URL_FIELD_NAME)
	private String mPlainImageUrl;

	/** Data for the shop is a restaurant */
	@DatabaseField(columnName = IS_RESTAURANT_FIELD_NAME)
	private int mIsRestaurant;

	/** Data for the shop is a shopping */
	@DatabaseField(columnName = IS_SHOPPING_FIELD_NAME)
	private int mIsShopping;

	/** Data for the shop is service */
	@DatabaseField(columnName = IS_SERVICE_FIELD_NAME)
	private int mIsService;

	/** Data for the shop categories */
	@DatabaseField(columnName = CATEGORIES_FIELD_NAME)
	private String mCategories;

	@DatabaseField(columnName = FAVORITES_FIELD_NAME)
	private String mFavorites;

	@DatabaseField(columnName = FAVORITE_CATEGORIES_FIELD_NAME)
	private String mFavoriteCategories;

	/** search key */
	@DatabaseField(columnName = SEARCH_KEY_FIELD_NAME)
	private String mSearchkey;

	/**
	 * True only when the last item's hp_display was "1".
	 */
	@DatabaseField(columnName = HP_FIELD_NAME)
	private boolean mHp;

	/**
	 * Set from the same order argument as mIdx. It is not part of equals or hashCode.
	 */
	@DatabaseField(columnName = ORDER_FIELD_NAME)
	private int mOrder;

	/** Default Constructeur for ORMlite */
	public ShopLight() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean parse(JSONObject response, int order) {
		// Returns false only when an exception was caught. An input without items still succeeds,
		// with only id, priority and order set.
		boolean ok = true;
		// Numeric values arrive as strings, so a non-numeric id, priority or count throws
		// NumberFormatException. It is caught below, and fields assigned before the failure stay
		// set.
		try {
			if (response.has("id")) {
				mId = Integer.parseInt(response.getString("id"));
			}
			if (response.has("priority")) {
				mPriority = Integer.parseInt(response.getString("priority"));
			}

			// Calculate
			mIsRestaurant = 0;
			mIsShopping = 0;
			mIsService = 0;
			mCategories = null;

			// set default order
			mIdx = order;
			mHp = false;
			mOrder = order;

			if (response.has("items")) {
				JSONArray items = response.getJSONArray("items");
				// Every object entry in items writes into the same fields, so when several entries
				// carry a key, the last one wins. Entries that are not JSONObjects are skipped.
				for (int i = 0; i < items.length(); i++) {

					if (items.get(i) instanceof JSONObject) {
						final JSONObject item = (JSONObject) items.get(i);

						if (item.has("title")) {
							mTitle = item.getString("title");
							// The search key is recomputed whenever a title is read, so it always
							// follows the latest title.
							mSearchkey = TextFormatUtils.normalizeForSearch(mTitle);
						}

						if (item.has("url_web")) {
							mLinkUrl = item.getString("url_web");

						}

						if (item.has("access")) {
							mAccessLabel = item.getString("access");

						}

						if (item.has("catalogs_count")) {
							mCatalogsCount = Integer.parseInt(item.getString("catalogs_count"));
						}

						if (item.has("deals_count")) {
							mDealsCount = Integer.parseInt(item.getString("deals_count"));
						}

						if (item.has("retailer_medias")) {
							mLogoUrl = DataUtils.getURLMedia(item.get("retailer_medias"), "retailer_media", "original");
						}
						if (item.has("medias")) {
							mPlainImageUrl = DataUtils.getURLMedia(item.get("medias"), "media", "reference");
						}

						// The value must be an actual array. A string or an object under this key
						// is ignored rather than failing the parse.
						if (item.has("cat_shoppings") && item.get("cat_shoppings") instanceof JSONArray) {
							mCategories = DataUtils.buildPipedBoundedArray(item, "cat_shoppings", "tag");
						}

						if (item.has("favorite_brands_categories")
								&& item.get("favorite_brands_categories") instanceof JSONArray) {
							mFavoriteCategories = DataUtils.buildPipedBoundedArray(item, "favorite_brands_categories",
									"tag");
						}

						if (item.has("favorites_brands_tags") && item.get("favorites_brands_tags") instanceof JSONArray) {
							mFavorites = DataUtils.buildPipedBoundedArray(item, "favorites_brands_tags", "tag");
						}

						if (item.has("hp_display")) {
							// Only the exact string "1" turns the flag on. Any other value clears
							// it, and a missing key keeps the previous value, which starts as
							// false.
							if (item.getString("hp_display").equals("1")) {
								mHp = true;
							} else {
								mHp = false;
							}
						}
					}
				}
			}

		} catch (Exception e) {
			ok = false;
			// mId is still 0 here if the failure came before or while reading id.
			Timber.e("Error parse shop :" + mId, e);

		}
		return ok;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}

		if ((object instanceof ShopLight) == false) {
			return false;
		}

		ShopLight other = (ShopLight) object;
		// Identity is every stored attribute, not just the id. Two rows with the same id but a
		// different title or count are not equal. List position and search key are ignored.
		if (mId != other.mId) {
			return false;
		} else if (mIsRestaurant != other.mIsRestaurant) {
			return false;
		} else if (mIsShopping != other.mIsShopping) {
			return false;
		} else if (mIsService != other.mIsService) {
			return false;
		} else if (mAccessLabel != null ? !mAccessLabel.equals(other.mAccessLabel) : other.mAccessLabel != null) {
			return false;
		} else if (mLinkUrl != null ? !mLinkUrl.equals(other.mLinkUrl) : other.mLinkUrl != null) {
			return false;
		} else if (mTitle != null ? !mTitle.equals(other.mTitle) : other.mTitle != null) {
			return false;
		} else if (mLogoUrl != null ? !mLogoUrl.equals(other.mLogoUrl) : other.mLogoUrl != null) {
			return false;
		} else if (mPriority != other.mPriority) {
			return false;
		} else if (mCatalogsCount != other.mCatalogsCount) {
			return false;
		} else if (mDealsCount != other.mDealsCount) {
			return false;
		} else if (mPlainImageUrl != null ? !mPlainImageUrl.equals(other.mPlainImageUrl)
				: other.mPlainImageUrl != null) {
			return false;
		} else if (mHp != other.mHp) {
			return false;
		} else if (mCategories != null ? !mCategories.equals(other.mCategories) : other.mCategories != null) {
			return false;
		} else if (mFavorites != null ? !mFavorites.equals(other.mFavorites) : other.mFavorites != null) {
			return false;
		} else if (mFavoriteCategories != null ? !mFavoriteCategories.equals(other.mFavoriteCategories)
				: other.mFavoriteCategories != null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses exactly the fields equals compares. mIdx, mOrder and mSearchkey are left out of
		// both, which keeps equal objects on equal hashes.
		int result = mId;
		result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
		result = 31 * result + (mLinkUrl != null ? mLinkUrl.hashCode() : 0);
		result = 31 * result + (mLogoUrl != null ? mLogoUrl.hashCode() : 0);
		result = 31 * result + (mAccessLabel != null ? mAccessLabel.hashCode() : 0);
		result = 31 * result + (mPlainImageUrl != null ? mPlainImageUrl.hashCode() : 0);
		result = 31 * result + mPriority;
		result = 31 * result + mCatalogsCount;
		result = 31 * result + mDealsCount;
		// The three flags are summed before mixing, so restaurant=1 and shopping=1 give the same
		// hash. This only causes collisions, because equals compares each flag separately.
		result = 31 * result + mIsRestaurant + mIsShopping + mIsService;
		result = 31 * result + (mHp ? 1 : 0);
		result = 31 * result + (mCategories != null ? mCategories.hashCode() : 0);
		result = 31 * result + (mFavorites != null ? mFavorites.hashCode() : 0);
		result = 31 * result + (mFavoriteCategories != null ? mFavoriteCategories.hashCode() : 0);
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// May return null when no item carried a title.
		return this.mTitle;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see fr.zenrevan.chorus.model.ObjectModel#getId()
	 */
	@Override
	public int getId() {
		return mId;
	}

	/**
	 * Gets the url of the shop link.
	 * 
	 * @return The url of the shop link.
	 */
	public String getLinkUrl() {
		return mLinkUrl;
	}

	/**
	 * Gets the url for the shop logo.
	 * 
	 * @return The url of the shop logo image.
	 */
	public String getLogoUrl() {
		return mLogoUrl;
	}

	/**
	 * Gets the url for the shop image (non-square).
	 * 
	 * @return The url of the plain shop image.
	 */
	public String getPlainImageUrl() {
		return mPlainImageUrl;
	}

	/**
	 * Gets the url for the shop image for home.
	 * 
	 * @return The url of the image for home
	 */
	public String getPhotoUrlForHome() {
		// An empty plain image URL falls back to the logo. The result is null when neither was
		// parsed.
		if (mPlainImageUrl != null && !mPlainImageUrl.equalsIgnoreCase("")) {
			return mPlainImageUrl;
		} else {
			return mLogoUrl;
		}
	}

	/** Constructeur for ParcelabLe **/
	public ShopLight(Parcel in) {
		// Fields are read in exactly the order writeToParcel writes them. Adding, removing or
		// reordering a field on one side without the other shifts every later value.
		this.mId = in.readInt();
		this.mIdx = in.readInt();
		this.mTitle = in.readString();
		this.mPriority = in.readInt();
		this.mLinkUrl = in.readString();
		this.mAccessLabel = in.readString();
		this.mCatalogsCount = in.readInt();
		this.mDealsCount = in.readInt();
		this.mLogoUrl = in.readString();
		this.mPlainImageUrl = in.readString();
		this.mIsRestaurant = in.readInt();
		this.mIsShopping = in.readInt();
		this.mIsService = in.readInt();
		this.mCategories = in.readString();
		this.mFavorites = in.readString();
		this.mFavoriteCategories = in.readString();
		this.mSearchkey = in.readString();
		this.mHp = in.readInt() == 1;
		this.mOrder = in.readInt();
	}

	/** Usual Override of Parcelable **/
	public static Creator<ShopLight> CREATOR = new Creator<ShopLight>() {
		public ShopLight createFromParcel(Parcel in) {
			return new ShopLight(in);
		}

		public ShopLight[] newArray(int size) {
			return new ShopLight[size];
		}
	};

	@Override
	public int describeContents() {
		// 0 because the parcel holds only ints and strings, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in ShopLight(Parcel). mHp travels as an int, 1
		// for true and 0 for false.
		dest.writeInt(this.mId);
		dest.writeInt(this.mIdx);
		dest.writeString(this.mTitle);
		dest.writeInt(this.mPriority);
		dest.writeString(this.mLinkUrl);
		dest.writeString(this.mAccessLabel);
		dest.writeInt(this.mCatalogsCount);
		dest.writeInt(this.mDealsCount);
		dest.writeString(this.mLogoUrl);
		dest.writeString(this.mPlainImageUrl);
		dest.writeInt(this.mIsRestaurant);
		dest.writeInt(this.mIsShopping);
		dest.writeInt(this.mIsService);
		dest.writeString(this.mCategories);
		dest.writeString(this.mFavorites);
		dest.writeString(this.mFavoriteCategories);
		dest.writeString(this.mSearchkey);
		dest.writeInt(this.mHp ? 1 : 0);
		dest.writeInt(this.mOrder);
	}

	public int getIdx() {
		return mIdx;
	}

	public int getPriority() {
		return mPriority;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getAccessLabel() {
		// Blank or null labels give null instead of an empty string. "<br/>" is removed after
		// formatting.
		return StringUtils.isNotBlank(mAccessLabel) ? StringUtils.replace(
				TextFormatUtils.format(mAccessLabel), "<br/>", "") : null;
	}

	public Integer[] getBoundedCategoryIdsArray() {
		return DataUtils.getBoundedArray(mCategories);
	}

	public Integer[] getBoundedFavoritesIdsArray() {
		return DataUtils.getBoundedArray(mFavorites);
	}

	public Integer[] getBoundedFavoriteCategoriesIdsArray() {
		return DataUtils.getBoundedArray(mFavoriteCategories);
	}

	/**
	 * Does the shops has catalogs?
	 * 
	 * @return True if so.
	 */
	public boolean hasCatalogs() {
		// Counts stay 0 when the key is absent, so a missing count reads as no catalogs.
		return mCatalogsCount > 0;
	}

	/**
	 * Does the shops has good deals ?
	 * 
	 * @return True if so.
	 */
	public boolean hasGoodDeals() {
		return mDealsCount > 0;
	}

	/**
	 * Return The deal number for the shop.
	 * 
	 * @return number of deals for shops.
	 */
	public int getDealsNumber() {
		return mDealsCount;
	}

	@Override
	public CustomCourseElement.ElementType getCustomCourseType() {
		return CustomCourseElement.ElementType.SHOP;
	}
}
