/*
 * Wraps one SharedPreferences instance in static getters and setters for session IDs, tutorial and
 * permission-asked flags, the last viewed store and the device token, plus generic typed access by
 * key. init must run before any other method, since every one of them reads mPreferences. Each
 * write opens an editor and ends with apply(), which updates memory at once and writes to disk in
 * the background.
 */
package se.melterel.goloyalcore.utils;

import android.content.SharedPreferences;

import java.util.Map;

import se.melterel.goloyalcore.models.Store;

public class Preferences {

    /**
     * Shared by all callers; stays null until init is called.
     */
    private static SharedPreferences mPreferences;

    //Preference Keys
    private static final String ANON_SESSION_ID_KEY = "anon_session_id";
    private static final String USER_SESSION_ID_KEY = "user_session_id";

    /**
     * The stored key text differs from the constant's name, so saved data depends on this exact
     * string, not on the name.
     */
    private static final String TUTORIAL_SHOWN_KEY = "first_launch";

    private static final String PERMISSION_CAMERA_ASKED = "permission_camera_asked";
    private static final String PERMISSION_LOCATION_ASKED = "permission_location_asked";
    private static final String PERMISSION_PHONE_ASKED = "permission_phone_asked";
    private static final String LAST_VIEWED_STORE_ID = "last_viewed_store_id";
    private static final String LAST_VIEWED_STORE_NAME = "last_viewed_store_name";
    private static final String DEVICE_TOKEN = "device_token";

    public static void init(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public static void setTutorialShown(boolean b) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(TUTORIAL_SHOWN_KEY, b);
        editor.apply();
    }

    public static boolean getTutorialShown() {
        // Returns false until the flag has been written, so a fresh install reads as not shown.
        return mPreferences.getBoolean(TUTORIAL_SHOWN_KEY, false);
    }

    public static void setUserSessionId(String userSessionKey) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(USER_SESSION_ID_KEY, userSessionKey);
        editor.apply();
    }

    public static String getUserSessionId() {
        // Both session getters return an empty string, not null, when nothing has been stored.
        return mPreferences.getString(USER_SESSION_ID_KEY, "");
    }

    public static void setAnonymousId(String anonymousId) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(ANON_SESSION_ID_KEY, anonymousId);
        editor.apply();
    }

    public static String getAnonymousId() {
        return mPreferences.getString(ANON_SESSION_ID_KEY, "");
    }


    public static void setPermissionCameraAsked(boolean b) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PERMISSION_CAMERA_ASKED, b);
        editor.apply();
    }

    public static boolean getPermissionCameraAsked() {
        return mPreferences.getBoolean(PERMISSION_CAMERA_ASKED, false);
    }


    public static void setPermissionLocationAsked(boolean b) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PERMISSION_LOCATION_ASKED, b);
        editor.apply();
    }

    public static boolean getPermissionLocationAsked() {
        return mPreferences.getBoolean(PERMISSION_LOCATION_ASKED, false);
    }


    public static void setPermissionPhoneAsked(boolean b) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(PERMISSION_PHONE_ASKED, b);
        editor.apply();
    }

    public static boolean getPermissionPhoneAsked() {
        return mPreferences.getBoolean(PERMISSION_PHONE_ASKED, false);
    }

    /**
     * Name and id go in one editor and one apply(), so they are saved together; store must not be
     * null.
     */
    public static void setLastViewedStore(Store store) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(LAST_VIEWED_STORE_NAME, store.getName());
        editor.putInt(LAST_VIEWED_STORE_ID, store.getId());
        editor.apply();
    }

    /**
     * Defaults differ: an unsaved store reads as null for the name but -1 for the id.
     */
    public static String getLastViewedStoreName() {
        return mPreferences.getString(LAST_VIEWED_STORE_NAME, null);
    }

    public static int getLastViewedStoreId() {
        return mPreferences.getInt(LAST_VIEWED_STORE_ID, -1);
    }

    public static String getDeviceToken() {
        return mPreferences.getString(DEVICE_TOKEN, "");
    }
    
    public static void saveDeviceToken(String deviceToken) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(DEVICE_TOKEN, deviceToken);
        editor.apply();
    }

    /**
     * The generic methods use the same file as the named ones, so saveString with key
     * "device_token" would replace the saved device token.
     */
    public static void saveString(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    public static void saveInt(String key, int value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public static void saveBool(String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBool(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    /**
     *  Will remove all keys including the given text.
     * @param includingText Text that should be included in keys to be removed.
     */
    public static void removeKeysContaining(String includingText) {
        SharedPreferences.Editor editor = mPreferences.edit();
        // getAll() supplies the keys to scan, and removals are queued on the editor rather than
        // made on that map.
        Map<String,?> keys = mPreferences.getAll();

        for(String key: keys.keySet()){
            // The match is a case-sensitive substring test: with "store", both
            // "last_viewed_store_id" and "last_viewed_store_name" are removed.
            if (key.contains(includingText)) {
                editor.remove(key);
            }
        }

        // One apply() commits all queued removals together.
        editor.apply();
    }
}
