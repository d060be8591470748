package fr.zenrevan.chorus.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import timber.log.Timber;

public class TechnicalConf {

    /**
     * Filled by Gson under the "android_version_min" key, or by parseFromJSONString.
     */
    @SuppressWarnings("unused")
    @SerializedName ("android_version_min")
    private long mAndroidVersionMin = 0;

    /**
     * Get the android minimum version
     * @return android min version
     */
    public long getVersionMin() {
        return mAndroidVersionMin;
    }

    /**
     * Build a technical conf from json
     * @param pJson Json to parse
     * @return true if the parsing was done without error
     */
    public boolean parseFromJSONString(final String pJson) throws Exception {
        try {
            final JSONObject json = new JSONObject(pJson);
            mAndroidVersionMin = json.getLong("android_version_min");
        }
        catch(Exception e) {
            // Every exception, including a null or malformed input, is caught here. The minimum
            // falls back to 0 and the method returns false instead of throwing.
            Timber.e(e, "Error parsing content '%s'", pJson);
            mAndroidVersionMin = 0;
            return false;
        }

        return true;
    }
}
