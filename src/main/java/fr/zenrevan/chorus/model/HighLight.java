/*
 * Maps a highlight from a JSON payload into an ORMLite row of the "highlights" table, for display
 * as a pageable item. parse reads the id and turns the textual type into a numeric code. It then
 * takes title, priority, link and image urls from the "items" array. A missing or unknown type, or
 * any parsing exception, makes parse return false.
 */
package fr.zenrevan.chorus.model;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.zenrevan.chorus.interfaces.IViewPageable;
import fr.zenrevan.chorus.util.DataUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

@DatabaseTable(tableName = "highlights")
public class HighLight extends ObjectModel implements IViewPageable
{

    /**
     * Column-name constants are shared with the annotations below, so queries can use the same
     * names.
     */
    public static final String PRIORITY_NAME = "priority";

    /**
     * Names must match the JSON "type" values, ignoring case; parse maps them explicitly to codes
     * 1, 2 and 3.
     */
    private enum MOBILE_CONTENTS {
        mobile_teaser_v2_opening,
        game_teaser,
        event_teaser
    }

    /**
     * Must stay equal to the code parse assigns to game_teaser, because isGame compares against
     * it.
     */
    public static final int TYPE_GAME = 2;

    public static final String IDX_FIELD_NAME = "idx";

    public static final String ID_FIELD_NAME = "id";

    public static final String LINK_URL_FIELD_NAME = "link_url";

    public static final String IMAGE_URL_FIELD_NAME = "image_url";

    public static final String IMAGE_URL_HOME_FIELD_NAME = "image_url_home";

    public static final String TYPE_FIELD_NAME = "typ";

    public static final String TITLE_FIELD_NAME = "title";

    /**
     * Primary key; stays 0 when the JSON has no "id".
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id= true)
    private
    int mId;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    private String mTitle;

    @DatabaseField(columnName = IMAGE_URL_FIELD_NAME)
    private String mImageUrl;

    @DatabaseField(columnName = IMAGE_URL_HOME_FIELD_NAME)
    private String mImageUrlHome;

    @DatabaseField(columnName = LINK_URL_FIELD_NAME)
    private String mLinkUrl;

    /**
     * Position supplied by the caller of parse, not read from the JSON.
     */
    @DatabaseField(columnName = IDX_FIELD_NAME)
    private int mIdx;

    @DatabaseField(columnName = PRIORITY_NAME)
    private int mPriority;

    @DatabaseField(columnName = TYPE_FIELD_NAME)
    private int mType;

    @Override
    public Boolean parse(JSONObject jsonObject, int idx) {
        try {
            // Parse content
            if (jsonObject.has("id")) {
                // getString also accepts a numeric JSON id and returns its text; non-numeric text
                // throws, and parse returns false.
                mId = Integer.parseInt(jsonObject.getString("id"));
            }
            mIdx = idx;
                
            String typeStr = null;
            int type = -1;
            if (jsonObject.has("type")){
                typeStr = jsonObject.getString("type");
                if(typeStr != null){
                    if(typeStr.equalsIgnoreCase(MOBILE_CONTENTS.mobile_teaser_v2_opening.name())){
                        type = 1;
                    } else if(typeStr.equalsIgnoreCase(MOBILE_CONTENTS.game_teaser.name())){
                        type = 2;
                    } else if(typeStr.equalsIgnoreCase(MOBILE_CONTENTS.event_teaser.name())){
                        type = 3;
                    }
                }
            }

            // An invalid type rejects the record before items are read, so mType keeps any earlier
            // value.
            if(type == -1){
                Timber.w("HighLight " + mId + " invalid type '"+typeStr+"'");
                return false;
            } else {
                mType = type;
            }
            if (jsonObject.has("items")) {
                JSONArray listItems = jsonObject.getJSONArray("items");

                // Every item writes to the same fields, so the last item that contains a key wins;
                // titles "A" then "B" leave "B".
                for (int i = 0; i < listItems.length(); i++) {
                    if (listItems.get(i) instanceof JSONObject) {
                        JSONObject jsonObjectItem = (JSONObject) listItems.get(i);

                        if (jsonObjectItem.has("title")) {
                            mTitle = jsonObjectItem.getString("title");
                        }
                        if (jsonObjectItem.has("priority")) {
                            mPriority = Integer.parseInt(jsonObjectItem.getString("priority"));
                        }

                        if (jsonObjectItem.has("external_link")) {
                            mLinkUrl = jsonObjectItem.getString("external_link");
                        }

                        if (jsonObjectItem.has("medias")){
                            // Both image urls come from the same medias value, picked with two
                            // different keys.
                            mImageUrl = DataUtils.getURLMedia(jsonObjectItem.get("medias"), "media", "reference");
                            mImageUrlHome = DataUtils.getURLMedia(jsonObjectItem.get("medias"), "media", "477_238");
                        }
                    }
                }
            }
            // An empty link is normalised to null, so callers need only a null check.
            if(TextUtils.isEmpty(mLinkUrl)){
                mLinkUrl = null;
            }
        } catch (Exception e) {
            Timber.e(e, "Error parsing content '"+jsonObject.toString()+"'");
            return false;
        }
        return true;
    }

    @Override
    public String getPortFolioImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getLinkUrl() {
        return mLinkUrl;
    }

    public int getIdx() {
        return mIdx;
    }

    public int getId() { return mId; }

    public String getTitle() {
        return mTitle;
    }

    /**
     * True only for records whose type was "game_teaser".
     */
    public boolean isGame(){ return mType == TYPE_GAME; }

    public String getImageHomeUrl() {
        return mImageUrlHome;
    }

    public int getPriority() {
        return mPriority;
    }
}
