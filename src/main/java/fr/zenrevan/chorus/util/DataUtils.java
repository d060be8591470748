/*
 * Static helpers that turn server JSON into simple values: a device check on the build product
 * name, a Gson list-to-map conversion, a pipe-delimited integer encoding written by
 * buildPipedBoundedArray and read back by getBoundedArray, and picks from media arrays. The media
 * helpers share one shape, an array of objects carrying a media value and a format string.
 * getURLMedia selects an entry by a format the caller gives. getDisplayFormat and getImageHome
 * each rerun getDisplayFormatXXX and read one half of its two-slot result. No state is kept
 * between calls.
 */
package fr.zenrevan.chorus.util;

import android.os.Build;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DataUtils {

    private final static String TAG = "DataUtils";

    /**
     * Check Device
     */
    public static boolean isAndroidEmulator() {
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        boolean isEmulator = false;
        if (product != null) {
            // Only Build.PRODUCT is tested: exactly "sdk", or any value containing "_sdk" or
            // "sdk_", e.g. "sdk_gphone_x86" gives true; a null product gives false.
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }
        return isEmulator;
    }

    /**
     * Convert a list of JsonObject to Map<String,List<String>>
     */
    public static Map<String, List<String>> jsonObjectArraysToMap(List<JsonObject> listJsonObject) {

        // Stays null until the first object with a member is found, so an empty list, or one whose
        // objects all have no members, returns null rather than an empty map; LinkedHashMap keeps
        // keys in list order.
        Map<String, List<String>> map = null;

        for (JsonObject jsonObject : listJsonObject) {

            if (jsonObject.entrySet() != null && jsonObject.entrySet().iterator().hasNext()) {

                // Only the first member of each object is read; its value must be a JSON array,
                // otherwise getAsJsonArray throws IllegalStateException out of the method.
                Map.Entry<String, JsonElement> entry = jsonObject.entrySet().iterator().next();

                final List<String> listStringValue = new ArrayList<>();

                for (JsonElement jsonElement : entry.getValue().getAsJsonArray()) {


                    if (jsonElement.getAsJsonObject().entrySet() != null && jsonElement.getAsJsonObject().entrySet().iterator().hasNext()) {
                        // Each array element must itself be an object, and its first member's
                        // value becomes one string, e.g. {"tags":[{"id":"a"},{"id":"b"}]} maps
                        // "tags" to ["a","b"]; elements with no members are skipped.
                        final Map.Entry<String, JsonElement> element = jsonElement.getAsJsonObject().entrySet().iterator().next();

                        listStringValue.add(element.getValue().getAsString());
                    }
                }

                if (map == null) {
                    map = new LinkedHashMap();
                }
                // A key repeated in a later object replaces the earlier list but keeps the key's
                // original position.
                map.put(entry.getKey(), listStringValue);
            }
        }

        return map;
    }


    /**
     * Parses a pipe-separated list of integers
     */
    public static Integer[] getBoundedArray(String s) {

        if (s == null)
            return null;

        // split drops trailing empty strings, so "|3|5|" gives ["", "3", "5"]; an input made only
        // of pipes gives a zero-length array and returns null, while an empty input gives [""] and
        // returns an empty array.
        String[] cs = s.split("\\|");

        if (cs.length == 0)
            return null;

        List<Integer> sql = new ArrayList<>();

        for (int i = 0; i < cs.length; i++) {
            // Empty pieces from leading or doubled pipes are skipped, and a piece that is not an
            // integer is printed and dropped, so "|3|x|5|" yields [3, 5].
            if (cs[i] != null && !cs[i].isEmpty()) {

                try {
                    Integer val = new Integer(Integer.parseInt(cs[i]));
                    sql.add(val);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return sql.toArray(new Integer[sql.size()]);
    }

    public static String buildPipedBoundedArray(JSONObject json, String strProperty, String strKey) throws JSONException {

        // Throws JSONException when strProperty is missing or not an array. Each object element
        // holding strKey adds "|" plus its value reparsed as an int, which turns "007" into "7"
        // and lets a non-numeric value escape as NumberFormatException.
        JSONArray stimersArray = json.getJSONArray(strProperty);

        String res = null;
        for (int j = 0; j < stimersArray.length(); j++) {


            if (stimersArray.get(j) instanceof JSONObject) {
                JSONObject e = (JSONObject) stimersArray.get(j);

                if (e.has(strKey)) {

                    // res stays null when no element has the key, so the method then returns null
                    // instead of an empty string.
                    if (res == null)
                        res = "";

                    res += "|" + String.valueOf(Integer.parseInt(e.getString(strKey)));

                }
            }
        }

        if (res != null) {
            // The closing pipe gives the form "|3|5|", which getBoundedArray reads back as [3, 5].
            res += "|";
        }

        return res;


    }

    /**
     * Returns a media URL from a medias list of type [ { format:xxxx , url:yyyyy } ],
     * preferring the one matching the given display format
     */
    public static String getURLMedia(Object oMedias, String mediaKey, String displayFormat) {
        return getURLMedia(oMedias, mediaKey, "format", displayFormat);
    }

    /**
     * A plain String is taken as the URL itself; null, any other type and an empty array give "".
     */
    public static String getURLMedia(Object oMedias, String mediaKey, String displayFormatKey, String displayFormat) {


        if (oMedias == null)
            return "";

        if (oMedias instanceof String) {
            return (String) oMedias;
        }

        if (!(oMedias instanceof JSONArray))
            return "";


        JSONArray medias = ((JSONArray) oMedias);


        if (medias.length() == 0)
            return "";

        // Holds the first non-empty URL among entries having both keys; it is returned when no
        // entry's format matches.
        String fallbackMedia = null;

        for (int i = 0; i < medias.length(); i++) {

            try {

                if (medias.get(i) instanceof JSONObject) {
                    JSONObject media = (JSONObject) medias.get(i);

                    if (media.has(mediaKey) && media.has(displayFormatKey)) {
                        String candidateUrl = media.getString(mediaKey);

                        if (candidateUrl != null && !candidateUrl.equalsIgnoreCase("")) {

                            if (fallbackMedia == null)
                                fallbackMedia = candidateUrl;

                            String buffer = media.getString(displayFormatKey);
                            // The format test ignores case, so with displayFormat "HORIZONTAL" the
                            // entries [{format:"vertical",url:"a"},{format:"horizontal",url:"b"}]
                            // return "b", and with "square" they return the fallback "a".
                            if (buffer != null && !buffer.equalsIgnoreCase("") && buffer.equalsIgnoreCase(displayFormat)) {
                                fallbackMedia = candidateUrl;
                                return fallbackMedia;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // A failing entry is printed and the scan moves on to the next one.
                e.printStackTrace();
            }
        }

        if (fallbackMedia == null)
            return "";

        return fallbackMedia;
    }


    /**
     * DisplayFormat
     */
    private static Object[] getDisplayFormatXXX(Object oMedias) {

        // Returns a two-slot array {Integer code, String media}; null or anything but a JSONArray
        // yields {0, null}.
        if (oMedias == null)
            return new Object[]{new Integer(0), (String) null};

        if (!(oMedias instanceof JSONArray))
            return new Object[]{new Integer(0), (String) null};

        JSONArray medias = ((JSONArray) oMedias);

        String imageHome = null;
        Integer displayFormat = 0;

        // The scan stops at the first object having both "format" and "media" with a recognised
        // format, compared ignoring case: horizontal is 1, vertical 2, carre 3. Non-object
        // elements leave the state untouched.
        for (int i = 0; i < medias.length() && (displayFormat == 0 || imageHome == null); i++) {

            try {

                if (medias.get(i) instanceof JSONObject) {
                    JSONObject e = (JSONObject) medias.get(i);
                    String s = "";
                    if (e.has("format") && e.has("media")) {
                        s = e.getString("format");
                        imageHome = e.getString("media");
                    } else {
                        imageHome = null;
                    }
                    if (s.equalsIgnoreCase("horizontal")) {
                        displayFormat = 1;
                    } else if (s.equalsIgnoreCase("vertical")) {
                        displayFormat = 2;
                    } else if (s.equalsIgnoreCase("carre")) {
                        displayFormat = 3;
                    } else {
                        // Resetting both values means an unrecognised entry leaves no half-filled
                        // pair, so both slots come from one matching entry.
                        imageHome = null;
                        displayFormat = 0;
                    }
                }

            } catch (Exception e) {
                Timber.w("Error getDisplayFormatXXX", e);
                e.printStackTrace();
            }
        }

        // With no matching entry, an empty array included, the whole array is logged and {0, null}
        // is returned.
        if (displayFormat == 0 || imageHome == null) {
            Timber.w("Invalid " + medias.toString());
            return new Object[]{new Integer(0), (String) null};
        }

        return new Object[]{displayFormat, imageHome};
    }


    public static int getDisplayFormat(Object oMedias) {
        // Each call reruns the full scan, as getImageHome does, so asking for both scans the array
        // twice; 0 means no usable format.
        Object res[] = getDisplayFormatXXX(oMedias);
        if (res == null || res.length != 2)
            return 0;
        Integer displayFormat = (Integer) res[0];
        if (displayFormat == null)
            return 0;
        return displayFormat;
    }

    public static String getImageHome(Object oMedias) {
        Object res[] = getDisplayFormatXXX(oMedias);
        if (res == null || res.length != 2)
            return null;
        String imageHome = (String) res[1];
        // An empty media string is reported as null, like a missing one.
        if (imageHome == null || imageHome.equalsIgnoreCase(""))
            return null;
        return imageHome;
    }
}
