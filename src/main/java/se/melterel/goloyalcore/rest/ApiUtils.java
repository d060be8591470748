/*
 * Static helpers around the Retrofit calls. They build the service from the shared client and turn
 * objects into JSON request bodies with an optional "key" property. They also pull the "msg" text
 * out of an error body, check mobile or Wi-Fi connectivity, join integers into delimited strings,
 * and build Glide image URLs that carry the current session id header.
 */
package se.melterel.goloyalcore.rest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import okhttp3.ResponseBody;

import se.melterel.goloyalcore.GoLoyalCore;

public class ApiUtils {
    public static WebApiService getAPIService(String baseUrl) {

        // WebApiClient caches its Retrofit instance, so only the first baseUrl passed here takes
        // effect.
        return WebApiClient.getClient(baseUrl).create(WebApiService.class);
    }

    /**
     * @param key The API key
     * @return A {@link JsonObject} consisting of the API key
     */
    @NonNull
    public static JsonObject getKeyBody(String key) {
        JsonObject object = new JsonObject();
        object.addProperty("key", key);
        return object;
    }

    // Get a boolean value whether network connection is available.
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only mobile and Wi-Fi are checked, so other network types count as offline. A null
        // NetworkInfo counts as not connected.
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isMobileConn = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        boolean isWifiConn = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        return isMobileConn || isWifiConn;
    }

    public static JsonObject createRequestBodyFromObject(Object object) {
        return createRequestBodyFromObject(object, null);
    }

    public static JsonObject createRequestBodyFromObject(Object object, String key) {
        Gson gson = new Gson();
        // The object is serialised by Gson to a string and parsed back into a tree so a property
        // can be added. Anything that does not serialise to a JSON object, such as a list or null,
        // fails the cast.
        JsonObject jsonObject = (JsonObject) new JsonParser().parse(gson.toJson(object));

        if (key != null) {
            // addProperty replaces any "key" field the object already produced.
            jsonObject.addProperty("key", key);
        }
        return jsonObject;
    }

    /**
     * @param body the response body containing the error message
     * @return (String) the message found in the body using key "msg"
     */
    public static String getMessageFromErrorBody(ResponseBody body) {
        if (body == null) return null;

        try {
            String string = body.string();

            if (string != null && !string.isEmpty()) {
                JsonParser parser = new JsonParser();
                // A body that is not a JSON object fails the parse or the cast, and the catch
                // turns that into a null result.
                JsonObject errorObject = (JsonObject) parser.parse(string);

                if (errorObject != null) {
                    JsonElement msgElement = errorObject.get("msg");
                    if (msgElement != null) {
                        // toString gives JSON text, hence the quote stripping: {"msg":"Bad key"}
                        // gives Bad key. Quote characters inside the message are removed as well.
                        return msgElement.toString().replace("\"", "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String joinIntArray(final List<Integer> array, final String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < array.size(); i++) {
            // The delimiter goes before every element but the first: [1, 2, 3] with "," gives
            // "1,2,3", and an empty list gives an empty string.
            if (i != 0) stringBuilder.append(delimiter);
            stringBuilder.append(array.get(i));
        }
        return stringBuilder.toString();
    }

    public static String joinIntArray(int[] array, String delimiter) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i != 0) stringBuilder.append(delimiter);
            stringBuilder.append(array[i]);
        }
        return stringBuilder.toString();
    }

    /**
     * Generates a glideUrl with a LazyHeader containing the session id.
     * @param url the url used to generate glideUrl
     * @return GlideUrl with session id
     */
    public static GlideUrl getGlideUrlWithSessionId(String url) {
        // Null or empty URLs yield null instead of a GlideUrl, so callers must check the result.
        if (url == null || url.isEmpty()) {
            return null;
        }
        GlideUrl glideUrl = new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("Session-Id", GoLoyalCore.getInstance().getSessionId())
                .build());
        return glideUrl;
    }
}
