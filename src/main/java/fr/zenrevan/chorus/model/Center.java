/*
 * Builds an Android model of a shopping center from a JSON object whose "malls" array carries
 * home-screen configuration, contacts, schedules, prehome teaser, counters, gift card media and
 * cinema data. parse walks every mall object in order, and for most fields a later mall or array
 * entry overwrites an earlier one. It then normalizes the home settings (home type, shop id, event
 * link and highlight id) so that incomplete combinations fall back to DEFAULT, NA and -1.
 * Exceptions without an inner fallback make parse log and return false. Only a successful parse
 * goes on to validate the color code, which the color getters turn into ARGB ints.
 */
package fr.zenrevan.chorus.model;

import android.graphics.Color;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.util.DataUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Content object
 * Subclass of {@link ObjectModel}
 */
public class Center extends ObjectModel {

    private String mTitle;
    private String mLinkUrl;
    private String mMail;
    private String mAddress;
    private String mCity;
    private String mCp;
    private String mPhoneNumber;
    private String mExtraOpeningHoursLabel;
    private String mLatitude;
    private String mLongitude;
    private String mAccess;
    private String mFindus;
    private String mGiftCardImage;
    /**
     * Gson objects built from the "formatedFindUs" entries; getAccessLabelsMap converts them on
     * demand.
     */
    private ArrayList<JsonObject> mAccessLabelsJsonObjectsList;
    private MobileFieldType mobileType;
    /**
     * Maps each favorite tag id to its tag text, in the order the tags appear in the payload.
     */
    private LinkedHashMap<String, String> mFavoriteTags;
    /**
     * Recreated for each mall that has "cinemas", so after parse it holds at most one Cinema.
     */
    private ArrayList<Cinema> mCinemasList;
    private String mPreHomeUrl;
    private String mPreHomeLink;
    /**
     * Display time read from the prehome "ttl" value; set to 7000 when that value is present but
     * not an integer.
     */
    private int mPreHomeTtl;
    /**
     * -1 means no background color was parsed from the prehome teaser.
     */
    private int mPreHomeBgColor = -1;
    private int mNbActu;
    private int mNbDeals;
    private int mNbCatalogs;
    private int mNbShops;
    private int mHomeShopId;
    /**
     * Lowercased text that follows a recognized event_link prefix, or null when no usable event
     * link remains after parse.
     */
    private String mHomeEventId;
    /**
     * Positive id from "event_highlight_node_id", or -1 once normalization rejects the event.
     */
    private int mHomeEventHighlightId;
    private HomeEventType mHomeEventType;
    private HomeType mHomeType;
    /**
     * Service ids from the last "services" configuration entry; null when that entry could not be
     * read.
     */
    private ArrayList<Integer> mMenuServices;
    private int mId;
    /**
     * Six hex digits with no leading '#'; parse replaces any other value with the fallback code.
     */
    private String mCenterColorCode;

    private String mNewsletterPolicy;


    /**
     * Returns the "link" value of the last prehome teaser that had one.
     */
    public String getPreHomeLinkUrl() {
        return mPreHomeLink;
    }

    /**
     * Keeps the previous value when no teaser has a "ttl" key, because parse does not reset this
     * field.
     */
    public int getPreHomeTtl() {
        return mPreHomeTtl;
    }

    /**
     * Returns -1 when no positive shop_node_id was parsed or when the home type fell back to
     * DEFAULT.
     */
    public int getHomeShopId() {
        return mHomeShopId;
    }

    /**
     * Method that handle the Center attributes
     * @param object JSONObject holding the center data
     * @return boolean response
     */
    @Override
    public Boolean parse(JSONObject object, int pos){

        // Any exception not caught by an inner fallback, such as a ClassCastException when an
        // array item is not an object or a JSONException when "name", "placeID" or "media" is
        // missing, lands in the catch below. There parse returns false and keeps the fields
        // already assigned.
        try{
            //set default the NULL values
            mHomeType = HomeType.DEFAULT;
            // Only the home fields, the newsletter policy and the color code are reset here. Every
            // other field keeps its value from an earlier parse when the payload lacks its key.
            mHomeShopId = -1;
            mHomeEventType = HomeEventType.NA;
            mHomeEventId = null;
            mHomeEventHighlightId = -1;
            mNewsletterPolicy = " ";
            // When the configured color is non-empty, the mall's "mall_color_code" is never read,
            // because the check below requires an empty code.
            mCenterColorCode = Config.PARAM_MallColor;
            if (null == mCenterColorCode) {
                mCenterColorCode = "";
            }

            //Parse the ID
            if(object.has("id")){
                // The id arrives as a string. A non-numeric value throws NumberFormatException and
                // parse returns false.
                mId = Integer.parseInt(object.getString("id"));
            }

            if(object.has("malls")){
                JSONArray mallsJsonArray = object.getJSONArray("malls");
                for(int mallIndex = 0; mallIndex<mallsJsonArray.length(); mallIndex++){
                    // Entries in "malls" that are not objects are skipped without failing the
                    // parse.
                    if(mallsJsonArray.get(mallIndex) instanceof JSONObject){
                        JSONObject mallJsonObject = (JSONObject) mallsJsonArray.get(mallIndex);

                        //Parse v2_mobile_configuration to set mHomeType, mHomeEventType, mHomeEventId and mHomeShopId
                        if(mallJsonObject.has("v2_mobile_configurations")){
                            JSONArray v2MobileConfigurationArray = mallJsonObject.getJSONArray("v2_mobile_configurations");
                            for(int i = 0; i < v2MobileConfigurationArray.length(); i++) {
                                // Each configuration object goes through the else-if chain below,
                                // so only its first matching key is read, in this order: services,
                                // shop_node_id, event_highlight_node_id, display_type, event_link.
                                // An object holding both "services" and "shop_node_id" contributes
                                // only the services, so each setting needs its own entry.
                                JSONObject mobileConfig = (JSONObject)v2MobileConfigurationArray.get(i);

                                //Parse services
                                if(mobileConfig.has("services")) {
                                    try {
                                        JSONArray serviceJsonArray = mobileConfig.getJSONArray("services");
                                        // A fresh list is built for each "services" entry, so the
                                        // last entry wins. One element that getInt cannot read
                                        // makes the whole list null instead of partial.
                                        mMenuServices = new ArrayList<Integer>();
                                        for(int service=0; service<serviceJsonArray.length(); service++){
                                            mMenuServices.add(new Integer(serviceJsonArray.getInt(service)));
                                        }
                                    } catch (Exception ex) {
                                        mMenuServices = null;
                                    }
                                }

                                //Parse shop_id
                                else if(mobileConfig.has("shop_node_id")){
                                    try {
                                        // A non-numeric id falls back to -1. Zero and negative ids
                                        // are turned into -1 after the loop.
                                        mHomeShopId = Integer.parseInt(mobileConfig.getString("shop_node_id"));
                                    } catch (Exception e) {
                                        mHomeShopId = -1;
                                    }
                                }

                                //Parse mEventHighlightId
                                else if(mobileConfig.has("event_highlight_node_id")){
                                    try {
                                        mHomeEventHighlightId = Integer.parseInt(mobileConfig.getString("event_highlight_node_id"));
                                    } catch (Exception e) {
                                        mHomeEventHighlightId = -1;
                                    }
                                }

                                //Parse Home Type
                                else if(mobileConfig.has("display_type")){
                                    // Matching ignores case. Any other value leaves the home type
                                    // as it was, which is DEFAULT unless an earlier entry set it.
                                    String type = mobileConfig.getString("display_type");
                                    if (type.equalsIgnoreCase("shops")) {
                                        mHomeType = HomeType.SHOP;
                                    } else if (type.equalsIgnoreCase("events")) {
                                        mHomeType = HomeType.EVENT;
                                    }
                                }

                                //Parse deeplink
                                else if(mobileConfig.has("event_link")) {
                                    String deeplink = mobileConfig.getString("event_link");
                                    if (null != deeplink) {
                                        // The link is lowercased before matching, so prefixes
                                        // match in any case and the stored id is lowercase. For
                                        // example, "//Promotion/AB12" becomes DEAL with id "ab12".
                                        final String deeplinkLowercaseString = deeplink.toLowerCase();
                                        if (deeplinkLowercaseString.startsWith("//uri/")) {
                                            mHomeEventType = HomeEventType.URI;
                                            mHomeEventId = deeplinkLowercaseString.substring("//uri/".length());
                                        } else if (deeplinkLowercaseString.startsWith("//promotion/")) {
                                            mHomeEventType = HomeEventType.DEAL;
                                            mHomeEventId = deeplinkLowercaseString.substring("//promotion/".length());
                                        } else if (deeplinkLowercaseString.startsWith("//catalogue/")) {
                                            mHomeEventType = HomeEventType.CATALOG;
                                            mHomeEventId = deeplinkLowercaseString.substring("//catalogue/".length());
                                        } else if (deeplinkLowercaseString.startsWith("//actualite/")) {
                                            mHomeEventType = HomeEventType.NEWS;
                                            mHomeEventId = deeplinkLowercaseString.substring("//actualite/".length());
                                        } else if (deeplinkLowercaseString.startsWith("//jeux_concours/")) {
                                            mHomeEventType = HomeEventType.GAME;
                                            mHomeEventId = deeplinkLowercaseString.substring("//jeux_concours/".length());
                                        } else {
                                            // An unrecognized prefix clears the event, even one
                                            // that an earlier configuration entry had set.
                                            mHomeEventType = HomeEventType.NA;
                                            mHomeEventId = null;
                                        }

                                    } else {
                                        mHomeEventType = HomeEventType.NA;
                                        mHomeEventId = null;
                                    }
                                }
                            }
                        }
                        //Parse color code
                        if (mCenterColorCode.equalsIgnoreCase("") && mallJsonObject.has("mall_color_code")) {
                            try {
                                String colorCode = mallJsonObject.getString("mall_color_code");
                                if(null != colorCode && colorCode.length() == 6) {
                                    mCenterColorCode = colorCode;
                                }else
                                {
                                    mCenterColorCode = "1687ad";
                                }
                            } catch (Exception e) {
                                mCenterColorCode = "1687ad";
                            }
                        }

                        //Parse Favorites tags
                        if(mallJsonObject.has("favorites_tags")){
                            JSONArray favoritesTagsJsonArray = mallJsonObject.getJSONArray("favorites_tags");
                            // A new map per mall means the last mall with "favorites_tags" wins. A
                            // repeated id keeps its first position but takes the later tag text.
                            mFavoriteTags = new LinkedHashMap<>();
                            for(int tagIndex=0; tagIndex < favoritesTagsJsonArray.length(); tagIndex ++){
                                JSONObject favoritesTagJsonObject = (JSONObject) favoritesTagsJsonArray.get(tagIndex);
                                if(favoritesTagJsonObject.has("tag") && favoritesTagJsonObject.has("id")){
                                    mFavoriteTags.put(favoritesTagJsonObject.getString("id"),favoritesTagJsonObject.getString("tag"));
                                }
                            }
                        }

                        //prehome parse
                        if(mallJsonObject.has("prehome_teasers")){
                            JSONArray prehomeTeasersArray = mallJsonObject.getJSONArray("prehome_teasers");
                            // When there are several teasers, each key takes the value of the last
                            // teaser that has it. Keys a teaser lacks keep their earlier values.
                            for(int i = 0; i < prehomeTeasersArray.length(); i++){
                                JSONObject prehome = (JSONObject)prehomeTeasersArray.get(i);
                                if(null != prehome) {
                                    if (prehome.has("background_color")) {
                                        try {
                                            // The payload value is expected without '#', and
                                            // Color.parseColor needs the prefix. An unknown or
                                            // malformed color throws IllegalArgumentException,
                                            // which maps to -1.
                                            final String colorStr = "#" + prehome.getString("background_color");
                                            mPreHomeBgColor = Color.parseColor(colorStr);
                                        } catch (IllegalArgumentException e) {
                                            mPreHomeBgColor = -1;
                                        }
                                    }
                                    if (prehome.has("picture_ratio_56")) {
                                        mPreHomeUrl = prehome.getString("picture_ratio_56");
                                    }

                                    if (prehome.has("ttl")) {
                                        try {
                                            mPreHomeTtl = Integer.parseInt(prehome.getString("ttl"));
                                        } catch (NumberFormatException e) {
                                            // 7000 is used only when "ttl" is present but not an
                                            // integer.
                                            mPreHomeTtl = 7000;
                                        }
                                    }
                                    if (prehome.has("link")) {
                                        mPreHomeLink = prehome.getString("link");
                                    }
                                }
                            }
                        }
                        //counters parse
                        if(mallJsonObject.has("counters")){
                            JSONArray counters = mallJsonObject.getJSONArray("counters");
                            // Each counter key is parsed on its own. An unparseable count becomes
                            // 0, and an absent key keeps the previous count.
                            for(int i = 0; i < counters.length(); i++){
                                JSONObject counter = (JSONObject)counters.get(i);
                                if(null != counter) {
                                    if (counter.has("news")) {
                                        try {
                                            mNbActu = Integer.parseInt(counter.getString("news"));
                                        } catch (NumberFormatException e) {
                                            mNbActu = 0;
                                        }
                                    }
                                    if (counter.has("deals")) {
                                        try {
                                            mNbDeals = Integer.parseInt(counter.getString("deals"));
                                        } catch (NumberFormatException e) {
                                            mNbDeals = 0;
                                        }
                                    }
                                    if (counter.has("catalogs")) {
                                        try {
                                            mNbCatalogs = Integer.parseInt(counter.getString("catalogs"));
                                        } catch (NumberFormatException e) {
                                            mNbCatalogs = 0;
                                        }
                                    }

                                    if (counter.has("shops")) {
                                        try {
                                            mNbShops = Integer.parseInt(counter.getString("shops"));
                                        } catch (NumberFormatException e) {
                                            mNbShops = 0;
                                        }
                                    }
                                }
                            }
                        }

                        //Parse attributes from mall
                        if(mallJsonObject.has("address")){
                            // Plain text fields are copied as they are, so with several malls the
                            // last one that has a key wins.
                            mAddress = mallJsonObject.getString("address");
                        }
                        if(mallJsonObject.has("city")){
                            mCity = mallJsonObject.getString("city");
                        }
                        if(mallJsonObject.has("postcode")){
                            mCp = mallJsonObject.getString("postcode");
                        }
                        if(mallJsonObject.has("title")){
                            mTitle = mallJsonObject.getString("title");
                        }
                        // The instanceof guard skips a non-array value instead of letting
                        // getJSONArray throw and abort the parse.
                        if(mallJsonObject.has("mobile_apps") && mallJsonObject.get("mobile_apps") instanceof JSONArray){
                            JSONArray appJsonArray = mallJsonObject.getJSONArray("mobile_apps");
                            for(int i=0; i < appJsonArray.length(); i++){
                                JSONObject appObject = (JSONObject) appJsonArray.get(i);
                                // Every entry must have "name", or getString throws and the whole
                                // parse fails. The last "android" entry decides the link, and that
                                // entry without "mobile_app" clears it to null.
                                if(appObject.getString("name").equals("android")){
                                    if(appObject.has("mobile_app")){
                                        mLinkUrl = appObject.getString("mobile_app");
                                    }else{
                                        mLinkUrl = null;
                                    }
                                }
                            }
                        }
                        if(mallJsonObject.has("contacts") && mallJsonObject.get("contacts") instanceof JSONArray){
                            JSONArray contactsJsonArray = mallJsonObject.getJSONArray("contacts");
                            for(int i=0; i < contactsJsonArray.length(); i++){
                                JSONObject appObject = (JSONObject) contactsJsonArray.get(i);
                                // Entries named "phone" or "email" without a "contact" key are
                                // ignored. With duplicates the last one wins.
                                if(appObject.getString("name").equals("phone") && appObject.has("contact")){
                                    mPhoneNumber = appObject.getString("contact");
                                }
                                if(appObject.getString("name").equals("email") && appObject.has("contact")){
                                    mMail = appObject.getString("contact");
                                }
                            }
                        }
                        if(mallJsonObject.has("gps_coordinates") && mallJsonObject.get("gps_coordinates") instanceof JSONArray){
                            JSONArray gpsStoresJsonArray = mallJsonObject.getJSONArray("gps_coordinates");
                            for(int i=0; i < gpsStoresJsonArray.length(); i++){
                                // Coordinates stay as strings. Each key takes its value from the
                                // last entry that has it.
                                if(((JSONObject) gpsStoresJsonArray.get(i)).has("latitude")){
                                    mLatitude = ((JSONObject) gpsStoresJsonArray.get(i)).getString("latitude");
                                }
                                if(((JSONObject) gpsStoresJsonArray.get(i)).has("longitude")){
                                    mLongitude =  ((JSONObject) gpsStoresJsonArray.get(i)).getString("longitude");
                                }

                            }
                        }

                        if(mallJsonObject.has("schedules_and_access") && mallJsonObject.get("schedules_and_access") instanceof JSONArray) {
                            JSONArray accessJsonArray = mallJsonObject.getJSONArray("schedules_and_access");
                            for (int i = 0; i < accessJsonArray.length(); i++) {
                                if (((JSONObject) accessJsonArray.get(i)).has("schedules")) {
                                    // "schedules" fills the access text, "find_us" the find-us
                                    // text and "single_line_special_schedules" the extra opening
                                    // hours label. The last entry that has a key wins.
                                    mAccess = ((JSONObject) accessJsonArray.get(i)).getString("schedules");
                                }
                                if (((JSONObject) accessJsonArray.get(i)).has("find_us")) {
                                    mFindus = ((JSONObject) accessJsonArray.get(i)).getString("find_us");
                                }
                                if (((JSONObject) accessJsonArray.get(i)).has("single_line_special_schedules")) {
                                    mExtraOpeningHoursLabel = ((JSONObject) accessJsonArray.get(i)).getString("single_line_special_schedules");
                                }
                                if (((JSONObject) accessJsonArray.get(i)).has("formatedFindUs") && ((JSONObject) accessJsonArray.get(i)).get("formatedFindUs") instanceof JSONArray) {

                                    JSONArray findUsValuesJsonArray = ((JSONObject) accessJsonArray.get(i)).getJSONArray("formatedFindUs");
                                    // The list is replaced only for a non-empty array. An empty
                                    // array keeps any list parsed earlier.
                                    if (findUsValuesJsonArray.length() > 0) {
                                        mAccessLabelsJsonObjectsList = new ArrayList<>();
                                        for (int findUsValue = 0; findUsValue < findUsValuesJsonArray.length(); findUsValue++) {
                                            if (findUsValuesJsonArray.get(findUsValue) instanceof JSONObject) {
                                                // Each org.json object is serialized to text and
                                                // parsed again with Gson, so it can be stored as the
                                                // Gson JsonObject that getAccessLabelsMap passes to
                                                // DataUtils. Entries that are not objects are
                                                // skipped.
                                                JsonObject findUsValueJsonObject = (JsonObject) new JsonParser().parse(((JSONObject) findUsValuesJsonArray.get(findUsValue)).toString());
                                                mAccessLabelsJsonObjectsList.add(findUsValueJsonObject);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (mallJsonObject.has("gift_cards") && mallJsonObject.get("gift_cards") instanceof JSONArray) {
                            JSONArray giftcardsJsonArray = mallJsonObject.getJSONArray("gift_cards");
                            for(int i=0; i < giftcardsJsonArray.length(); i++){
                                if(((JSONObject)giftcardsJsonArray.get(i)).has("medias") && ((JSONObject)giftcardsJsonArray.get(i)).get("medias") instanceof JSONArray) {
                                    JSONArray giftcardsMediasJsonArray = ((JSONObject)giftcardsJsonArray.get(i)).getJSONArray("medias");
                                    for(int j=0; j < giftcardsMediasJsonArray.length(); j++){
                                        // The "media" of the last "mobile_image" entry across all
                                        // gift cards wins. Such an entry without a "media" key
                                        // throws and fails the parse.
                                        if( ((JSONObject)giftcardsMediasJsonArray.get(j)).has("type")
                                                && ((JSONObject)giftcardsMediasJsonArray.get(j)).getString("type").equals("mobile_image")){
                                            mGiftCardImage = ((JSONObject)giftcardsMediasJsonArray.get(j)).getString("media");
                                        }
                                    }
                                }
                            }
                        }

                        if (mallJsonObject.has("cinemas") && mallJsonObject.get("cinemas") instanceof JSONArray) {
                            JSONArray cinemasJsonArray = mallJsonObject.getJSONArray("cinemas");

                            // The list is rebuilt before parsing, so when the Cinema parse fails
                            // the list stays empty and getCinema returns null.
                            mCinemasList = new ArrayList<>();

                            // getInt throws when "placeID" is missing or not numeric, so a mall
                            // with cinemas but no place id fails the whole parse.
                            final int placeId = mallJsonObject.getInt("placeID");
                            final Cinema cinemaObject = new Cinema(placeId);
                            // The whole cinemas array is handed to one Cinema, which adds it to
                            // the list only when its own parse reports success.
                            final boolean parseResult = cinemaObject.parse(cinemasJsonArray);
                            if(parseResult){
                                mCinemasList.add(cinemaObject);
                            }
                        }

                        if (mallJsonObject.has("newsletter_policy")) {
                            mNewsletterPolicy = mallJsonObject.getString("newsletter_policy");
                            // An empty policy becomes a single space, the same as the default
                            // above. After a successful parse the policy is never empty.
                            if (mNewsletterPolicy == null || mNewsletterPolicy.length() == 0) {
                                mNewsletterPolicy = " ";
                            }
                        }
                    }
                }
            }

            // Any non-positive shop id is treated like a missing one. For example, shop_node_id
            // "0" parses to 0 and becomes -1.
            if (mHomeShopId <= 0) {
                mHomeShopId = -1;
            }
            // An event survives only with a recognized link and a positive highlight id. For
            // example, "//actualite/42" with highlight "7" keeps NEWS, "42" and 7. Without the
            // highlight id, all three are reset.
            if (mHomeEventId == null || mHomeEventType == HomeEventType.NA || mHomeEventHighlightId <= 0) {
                mHomeEventId = null;
                mHomeEventType = HomeEventType.NA;
                mHomeEventHighlightId = -1;
            }

            // sanity check HomeType
            if (mHomeType == HomeType.SHOP && mHomeShopId == -1) {
                mHomeType = HomeType.DEFAULT;
                mHomeShopId = -1;
                mHomeEventId = null;
                mHomeEventType = HomeEventType.NA;
                mHomeEventHighlightId = -1;
            }

            // EVENT is kept only when an event id survived the step above. The fallback to DEFAULT
            // also clears the shop id.
            if (mHomeType == HomeType.EVENT && mHomeEventId == null) {
                mHomeType = HomeType.DEFAULT;
                mHomeShopId = -1;
                mHomeEventId = null;
                mHomeEventType = HomeEventType.NA;
                mHomeEventHighlightId = -1;
            }
            // Reached only when nothing above threw, so a failed parse leaves mobileType at its
            // previous value.
            mobileType = MobileFieldType.VISIBLE;
        } catch (Exception e ){
            // Fields assigned before the failure stay set, and the color validation below is
            // skipped.
            Timber.w(e, "Error during parse center");
            return false;
        }

        // This check runs only after a successful parse and covers both the configured code and
        // the mall code. For example, "12345" has five characters and is replaced.
        if (mCenterColorCode == null || mCenterColorCode.length() != 6) {
            Timber.w("mall_color_code is not valid '" + mCenterColorCode + "'");
            mCenterColorCode = "1687AD";
        }
        try {
            // A six-character code that is not hex, such as "GGGGGG", makes parseColor throw and
            // is replaced by the fallback.
            Color.parseColor("#" + mCenterColorCode);
        } catch (Exception e) {
            Timber.w("CenterColor is not a valid color '#" + mCenterColorCode + "'");
            mCenterColorCode = "1687AD";
        }

        return true;
    }

    /**
     * Method that check if the Center values are the same
     * @param o
     * @return boolean response
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // Center.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Center center = (Center) o;

        // mHomeEventId and mHomeEventHighlightId are not compared here.
        if (mId != center.mId) return false;
        // List comparisons depend on element order, so the same services in another order make two
        // centers unequal.
        if (mMenuServices != null ? !mMenuServices.equals(center.mMenuServices) : center.mMenuServices != null)
            return false;
        if (mAccessLabelsJsonObjectsList != null ? !mAccessLabelsJsonObjectsList.equals(center.mAccessLabelsJsonObjectsList) : center.mAccessLabelsJsonObjectsList != null)
            return false;
        if (mAddress != null ? !mAddress.equals(center.mAddress) : center.mAddress != null)
            return false;
        if (mCity != null ? !mCity.equals(center.mCity) : center.mCity != null) return false;
        if (mCp != null ? !mCp.equals(center.mCp) : center.mCp != null) return false;
        if (mCinemasList != null ? !mCinemasList.equals(center.mCinemasList) : center.mCinemasList != null) return false;
        if (mExtraOpeningHoursLabel != null ? !mExtraOpeningHoursLabel.equals(center.mExtraOpeningHoursLabel) : center.mExtraOpeningHoursLabel != null)
            return false;
        if (mLatitude != null ? !mLatitude.equals(center.mLatitude) : center.mLatitude != null)
            return false;
        if (mLinkUrl != null ? !mLinkUrl.equals(center.mLinkUrl) : center.mLinkUrl != null)
            return false;
        if (mLongitude != null ? !mLongitude.equals(center.mLongitude) : center.mLongitude != null)
            return false;
        if (mMail != null ? !mMail.equals(center.mMail) : center.mMail != null) return false;
        if (mPhoneNumber != null ? !mPhoneNumber.equals(center.mPhoneNumber) : center.mPhoneNumber != null)
            return false;
        if (mTitle != null ? !mTitle.equals(center.mTitle) : center.mTitle != null) return false;
        if (mAccess != null ? !mAccess.equals(center.mAccess) : center.mAccess != null) return false;
        if (mFindus != null ? !mFindus.equals(center.mFindus) : center.mFindus != null) return false;
        if (mGiftCardImage != null ? !mGiftCardImage.equals(center.mGiftCardImage) : center.mGiftCardImage != null)
            return false;
        if (mobileType != center.mobileType) return false;
        if (mFavoriteTags != null ? !mFavoriteTags.equals(center.mFavoriteTags) : center.mFavoriteTags != null)
            return false;
        if (mPreHomeUrl != null ? !mPreHomeUrl.equals(center.mPreHomeUrl) : center.mPreHomeUrl != null)
            return false;
        if (mPreHomeBgColor != center.mPreHomeBgColor)
            return false;
        if (mNbActu != center.mNbActu)
            return false;
        if (mNbCatalogs != center.mNbCatalogs)
            return false;
        if (mNbDeals != center.mNbDeals)
            return false;
        if (mNbShops != center.mNbShops)
            return false;
        if (mHomeShopId != center.mHomeShopId)
            return false;
        if (mHomeType != center.mHomeType)
            return false;
        if (mHomeEventType != center.mHomeEventType)
            return false;
        if (mPreHomeLink != null ? !mPreHomeLink.equals(center.mPreHomeLink) : center.mPreHomeLink != null)
            return false;
        if (mPreHomeTtl != center.mPreHomeTtl)
            return false;
        if (mCenterColorCode != null ? !mCenterColorCode.equals(center.mCenterColorCode) : center.mCenterColorCode != null)
            return false;
        if (mNewsletterPolicy != null ? !mNewsletterPolicy.equals(center.mNewsletterPolicy) : center.mNewsletterPolicy != null)
            return false;

        return true;
    }

    /**
     * Method that return the Center attributes hashCodes
     * @return hashCode int
     */
    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares, each step multiplying by 31 and adding
        // the field's hash. Null references add 0, and int overflow wraps silently.
        int result = mId;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mLinkUrl != null ? mLinkUrl.hashCode() : 0);
        result = 31 * result + (mMail != null ? mMail.hashCode() : 0);
        result = 31 * result + (mAddress != null ? mAddress.hashCode() : 0);
        result = 31 * result + (mCity != null ? mCity.hashCode() : 0);
        result = 31 * result + (mCp != null ? mCp.hashCode() : 0);
        result = 31 * result + (mPhoneNumber != null ? mPhoneNumber.hashCode() : 0);
        result = 31 * result + (mExtraOpeningHoursLabel != null ? mExtraOpeningHoursLabel.hashCode() : 0);
        result = 31 * result + (mLatitude != null ? mLatitude.hashCode() : 0);
        result = 31 * result + (mLongitude != null ? mLongitude.hashCode() : 0);
        result = 31 * result + (mCinemasList != null ? mCinemasList.hashCode() : 0);
        result = 31 * result + (mAccessLabelsJsonObjectsList != null ? mAccessLabelsJsonObjectsList.hashCode() : 0);
        result = 31 * result + (mAccess != null ? mAccess.hashCode() : 0);
        result = 31 * result + (mFindus != null ? mFindus.hashCode() : 0);
        result = 31 * result + (mGiftCardImage != null ? mGiftCardImage.hashCode() : 0);
        result = 31 * result + (mobileType != null ? mobileType.hashCode() : 0);
        result = 31 * result + (mFavoriteTags != null ? mFavoriteTags.hashCode() : 0);
        result = 31 * result + (mPreHomeUrl != null ? mPreHomeUrl.hashCode() : 0);
        result = 31 * result + (mPreHomeBgColor);
        result = 31 * result + (mNbActu);
        result = 31 * result + (mNbDeals);
        result = 31 * result + (mNbCatalogs);
        result = 31 * result + (mNbShops);
        result = 31 * result + (mHomeShopId);
        // The enum fields are hashed without a null check, unlike the reference fields around
        // them.
        result = 31 * result + (mHomeEventType.hashCode());
        result = 31 * result + (mHomeType.hashCode());
        result = 31 * result + (mPreHomeLink != null ? mPreHomeLink.hashCode() : 0);
        result = 31 * result + (mPreHomeTtl);
        result = 31 * result + (mCenterColorCode != null ? mCenterColorCode.hashCode() : 0);
        result = 31 * result + (mMenuServices != null ? mMenuServices.hashCode() : 0);
        result = 31 * result + (mNewsletterPolicy != null ? mNewsletterPolicy.hashCode() : 0);
        return result;
    }

    /**
     * Center objects string representation
     * @return String
     */
    @Override
    public String toString() {
        // Lists only some fields. The access labels entry calls getAccessLabelsMap, so DataUtils
        // converts the stored objects each time this runs.
        return "Center{" +
                "accessLabelsMap=" + getAccessLabelsMap() +
                ", mCinemasList='" + mCinemasList + '\'' +
                ", mLongitude='" + mLongitude + '\'' +
                ", mLatitude='" + mLatitude + '\'' +
                ", mExtraOpeningHoursLabel='" + mExtraOpeningHoursLabel + '\'' +
                ", mPhoneNumber='" + mPhoneNumber + '\'' +
                ", mAddress='" + mAddress + '\'' +
                ", mCity='" + mCity + '\'' +
                ", mCp='" + mCp + '\'' +
                ", mMail='" + mMail + '\'' +
                ", mLinkUrl='" + mLinkUrl + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mAccess='" + mAccess + '\'' +
                ", mFindus='" + mFindus + '\'' +
                ", mGiftCardImage='" + mGiftCardImage + '\'' +
                ", mMobileType='" + mobileType + '\'' +
                ", mId=" + mId +
                ", mCenterColorCode=" + mCenterColorCode +
                '}';
    }

    public int getId() {
        return mId;
    }


    /**
     * Getters and setters
     */
    public LinkedHashMap<String, String> getFavoriteTags() {
        return mFavoriteTags;
    }
    
    public String getTitle() {
        return mTitle;
    }

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public String getMail() {
        return mMail;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getCity() {
        return mCity;
    }

    public String getCp() {
        return mCp;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getExtraOpeningHoursLabel() {
        return mExtraOpeningHoursLabel;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

    public String getAccess() {
        return mAccess;
    }

    public String getFindus() {
        return mFindus;
    }
    public void setAccess(String access){
        mAccess =access;
    }

    public Cinema getCinema(){
        // Returns the single parsed cinema, or null when no mall had cinemas or the cinema parse
        // failed.
        return (null == mCinemasList) || mCinemasList.isEmpty() ? null : mCinemasList.get(0);
    }

    public Map<String,List<String>> getAccessLabelsMap() {
        // Converts on every call. Returns null when no non-empty "formatedFindUs" array was
        // parsed.
        return (null != mAccessLabelsJsonObjectsList) ? DataUtils.jsonObjectArraysToMap(mAccessLabelsJsonObjectsList) : null;
    }

    public String getGiftCardImageUrl() {
        return mGiftCardImage;
    }

    public MobileFieldType getMobileType() {
        return mobileType;
    }

    /**
     * Prehome section
     */
    public String getPreHomeImageUrl() {
        return mPreHomeUrl;
    }

    public int getPreHomeBgColor() {
        return mPreHomeBgColor;
    }

    /**
     * Home section
     * @return the menu services, or null when there are none
     */
    public ArrayList<Integer> getMenuServices() {
        // An empty list is reported as null too, so callers need to handle only one "no services"
        // case.
        if(mMenuServices == null || mMenuServices.size() == 0 ) {
            return null;
        }
        return mMenuServices;
    }

    public int getNbActu() {
        return mNbActu;
    }

    public int getNbDeals() {
        return mNbDeals;
    }

    public int getNbCatalogs() {
        return mNbCatalogs;
    }

    public int getNbShops() {
        return mNbShops;
    }

    public HomeEventType getHomeEventType() {
        return mHomeEventType;
    }


    /**
     * -1 unless the event passed the checks at the end of parse.
     */
    public int getmHomeEventHighlightId() {
        return mHomeEventHighlightId;
    }

    /**
     * The lowercased path after the link prefix, such as "42" for "//actualite/42", or null.
     */
    public String getmHomeEventDeeplinkId() {
        return mHomeEventId;
    }

    public HomeType getHomeType() {
        return mHomeType;
    }

    /**
     * Turns a hex code into an ARGB int by adding '#'. Any parse failure logs a warning and
     * returns the fallback color instead of throwing.
     */
    private int getMainColor(String CenterColorCodeTemp) {

        try {
            return Color.parseColor("#" + CenterColorCodeTemp);
        } catch (Exception e) {
            Timber.w("CenterColor is not a valid color '#" + CenterColorCodeTemp + "'");
            return Color.parseColor("#" + "1687AD");
        }
    }

    /**
     * Check the Center main color
     * @return int color
     */
    public int getMainColor() {
        if(mCenterColorCode == null) {
            // The text "null" is not a valid color, so this path logs a warning and returns the
            // fallback color.
            return getMainColor("null");
        }
        return getMainColor(mCenterColorCode);
    }

    public int getMainTransparentColor() {
        if(mCenterColorCode == null) {
            return getMainColor("null");
        }
        // Prepending two hex digits forms an #AARRGGBB string, which parseColor reads with those
        // digits as alpha over the center color. For example, "1687AD" becomes "#B31687AD".
        return getMainColor("B3" + mCenterColorCode);
    }

    public String getNewsletterPolicy() {
        return mNewsletterPolicy;
    }

    /**
     * hold the prehome type
     */
    public enum HomeType {
        /**
         * DEFAULT is both the starting value and the fallback when SHOP or EVENT lacks its target.
         * SHOP and EVENT come from "display_type" values "shops" and "events".
         */
        DEFAULT,
        SHOP,
        EVENT,
    }

    /**
     * hold the home event type
     */
    public enum HomeEventType {
        /**
         * NA marks no usable event. Each other constant matches one event_link prefix tested in
         * parse.
         */
        NA,
        GAME,
        DEAL,
        NEWS,
        CATALOG,
        URI,
    }

    /**
     * hold the mMobileType for custom requirement
     */
    public enum MobileFieldType {
        INVISIBLE,
        /**
         * parse assigns VISIBLE after a successful run, and no other value is set anywhere in this
         * class.
         */
        VISIBLE,
        MANDATORY,
    }
}
