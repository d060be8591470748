/*
 * Parcelable deep link made of a type code and an optional id, plus an origin flag, a message, two
 * free parameters and a JSON parameter object stored as text. It can be built from a type name,
 * from a "//type/id" URL, or from a "prefix:value" string. Parcel writing and reading use the same
 * field order, which is the only thing that keeps the two compatible.
 */
package fr.zenrevan.chorus.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class DeepLink implements Parcelable {

    /**
     * Type codes resolved by the string constructor. Any name that is not recognised maps to -1.
     */
    public static final int TYPE_UNKOWN = -1;
    public static final int TYPE_DEAL = 0;
    public static final int TYPE_SHOP = 1;
    public static final int TYPE_NEWS = 2;
    public static final int TYPE_HOME = 3;
    public static final int TYPE_CATALOG = 4;
    public static final int TYPE_GAME = 5;
    public static final int TYPE_URL = 6;
    public static final int TYPE_FAVORI = 7;

    private final int mType;
    private final String mId;

    /**
     * 0 means no origin, 1 means beacon and 2 means home. Only the setters below change it.
     */
    private int mOrigin;
    private String message;
    private String mParam1;
    private String mParam2;
    private String mParamHash;

    public DeepLink(int type, String id) {
        mType = type;
        mId = id;
        mOrigin = 0;
    }

    public void setFromBeacon() {
        mOrigin = 1;
    }

    public void setFromHome() {
        mOrigin = 2;
    }

    public boolean isFromBeacon() {
        return mOrigin == 1;
    }

    public boolean isFromHome() {
        return mOrigin == 2;
    }

    /**
     * The match ignores case, so "shop" and "SHOP" both give TYPE_SHOP. A null type throws.
     */
    public DeepLink(String type, String id) {
        if (type.equalsIgnoreCase("DEAL")) {
            mType = TYPE_DEAL;
        } else if (type.equalsIgnoreCase("SHOP")) {
            mType = TYPE_SHOP;
        } else if (type.equalsIgnoreCase("NEWS")) {
            mType = TYPE_NEWS;
        } else if (type.equalsIgnoreCase("CATALOG")) {
            mType = TYPE_CATALOG;
        } else if (type.equalsIgnoreCase("HOME")) {
            mType = TYPE_HOME;
        } else if (type.equalsIgnoreCase("GAME")) {
            mType = TYPE_GAME;
        } else if (type.equalsIgnoreCase("URL")) {
            mType = TYPE_URL;
        } else if (type.equalsIgnoreCase("FAVORI")) {
            mType = TYPE_FAVORI;
        } else {
            mType = TYPE_UNKOWN;
        }

        mId = id;
    }

    public int getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the private Parcel constructor field by field. Reordering
        // either side breaks reading.
        dest.writeInt(mType);
        dest.writeString(mId);
        dest.writeInt(mOrigin);
        dest.writeString(message);
        dest.writeString(mParam1);
        dest.writeString(mParam2);
        dest.writeString(mParamHash);
    }

    private DeepLink(Parcel source) {
        mType = source.readInt();
        mId = source.readString();
        mOrigin = source.readInt();
        message = source.readString();
        mParam1 = source.readString();
        mParam2 = source.readString();
        mParamHash = source.readString();
    }

    public void setParam1(String pParam1) {
        mParam1 = pParam1;
    }

    public String getParam1() {
        return mParam1;
    }

    public void setParam2(String pParam2) {
        mParam2 = pParam2;
    }

    public String getParam2() {
        return mParam2;
    }

    /**
     * A null object is stored as "{}", which getParamHash turns back into null.
     */
    public void setParamHash(JsonObject json) {
        if(json == null) {
            mParamHash = "{}";
        } else {
            mParamHash = json.toString();
        }
    }

    public JsonObject getParamHash() {
        JsonObject result = null;

        // Both an unset value and "{}" read as null. Text that fails to parse, or that is not a
        // JSON object, makes the cast throw, and that also returns null.
        if(mParamHash == null)
            result = null;
        else if(mParamHash.equalsIgnoreCase("{}"))
            result = null;
        else {
            try {
                JsonParser parser = new JsonParser();
                result = (JsonObject) parser.parse(mParamHash);
            } catch (Exception ex) {
                result = null;
            }
        }
        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static final Parcelable.Creator<DeepLink> CREATOR = new Parcelable.Creator<DeepLink>() {
        @Override
        public DeepLink createFromParcel(Parcel source) {
            return new DeepLink(source);
        }

        @Override
        public DeepLink[] newArray(int size) {
            return new DeepLink[size];
        }
    };

    public static DeepLink fromUrl(String url) {

        // Skips the first two characters. For "//shop/12", tmp is "shop/12" and tab[0] is "shop",
        // and the id starts at offset 4 + 3 = 7, which gives "12".
        String tmp = url.substring(2);
        String tab[] = tmp.split("\\/");

        String id = null;
        try {
            id = url.substring(tab[0].length() + 3);
        } catch (Exception ex) {
            // Pas d'ID
        }

        // "//shop/" gives an empty id, which is stored as null. "//shop" is too short for the
        // substring, so id stays null.
        if(id != null)
            if (id.equalsIgnoreCase(""))
                id = null;

        return new DeepLink(tab[0], id);

    }

    public static DeepLink fromUrlPrehome(String sRaw) {

        if (sRaw == null) return null;

        if (sRaw.equalsIgnoreCase("")) return null;

        // The whole string is lowercased, so the id is lowercased too except for url links:
        // "news:AB12" gives id "ab12".
        String s = sRaw.toLowerCase();

        if (s.startsWith("news:"))
            return new DeepLink(TYPE_NEWS, s.substring("news:".length()));

        if(s.startsWith("deals:"))
            return new DeepLink(TYPE_DEAL, s.substring("deals:".length()));

        if(s.startsWith("catalogs:"))
            return new DeepLink(TYPE_CATALOG, s.substring("catalogs:".length()));

        if(s.startsWith("shops:"))
            return new DeepLink(TYPE_SHOP, s.substring("shops:".length()));

        if(s.startsWith("url:"))
            return new DeepLink(TYPE_URL, sRaw.substring("url:".length()));

        // A string with none of the listed prefixes, for example "home:", gives no deep link.
        return null;

    }

}
