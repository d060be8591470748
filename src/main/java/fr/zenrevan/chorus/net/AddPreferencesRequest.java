/*
 * Sends the user's locally stored preferences to the v2 mobile API as a GET request and reports
 * whether the server answered with a success code. The url carries the user token, a center trace
 * built from the stored center id, and the JSON from ConnectionManager.getPreferencesArrayV2 as
 * the url-encoded p parameter. Every exception raised inside loadDataFromNetwork is caught and
 * turned into false, so callers only ever see true or false.
 */
package fr.zenrevan.chorus.net;

import android.content.Context;
import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.util.HTTPHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

import timber.log.Timber;

public class AddPreferencesRequest extends SpiceRequest<Boolean> {

    private final User mUser;
    private Context mContext;

    public AddPreferencesRequest(Context context, User user) {
        super(Boolean.class);

        mUser = user;
        mContext = context;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        try {
            String centerTrace = "appli_android_" + SharedPreferencesStorage.getCenter().getId();
            String baseUrl = "https://" + Config.PARAM_ApiUrlV2 + "/api/mobile/v1/users/updatePrefs/";
            String url = baseUrl + mUser.getToken() + "/" + centerTrace;
            // The JSON text is url-encoded before Uri.parse, so its braces, quotes and commas
            // reach the server as one intact p value; the parse and buildUpon round trip adds no
            // parameters.
            url = Uri.parse(url + "?p="+URLEncoder.encode(ConnectionManager.getPreferencesArrayV2().toString(), "UTF-8")).buildUpon().toString();

            long date = System.currentTimeMillis();
            // The user token is part of the url, so only the endpoint is logged
            Timber.d("loadDataFromNetwork - " + baseUrl);

            String result = HTTPHelper.getInstance(mContext).getDataFromUrlMethodGET(url);

            // Logs the elapsed time in milliseconds since the request was started.
            Timber.d("loadDataFromNetwork - " + baseUrl + " - " + (System.currentTimeMillis() - date) + " ms");

            //Analyze the JSON result
            JSONObject json = new JSONObject(result);

            //Get the content
            if (json.has("content")) {
                JSONObject jsonContent = json.getJSONObject("content");

                String code = jsonContent.getString("code");
                String message = jsonContent.getString("message");

                // Only SUCCESS yields true; every other code is logged and falls through to the
                // final return false.
                if (code.equals("SUCCESS")) {
                    return true;
                } else if (code.equals("NOT-IMPLEMENTED") || code.equals("INVALID-EZ4-RESPONSE")) {
                    Timber.w("UPDATE.PREFS - Code: " + code + ", message:" + message);
                } else if (code.equals("BAD-TOKEN")) {
                    Timber.w("UPDATE.PREFS - Code: " + code + ", message:" + message);
                } else {
                    Timber.w("UPDATE.PREFS - Not implemented");
                }
            } else {
                // Thrown inside the try block, so the catch below logs it and the request still
                // returns false.
                throw new Exception("Invalid json response - missing content");
            }

            return false;
        } catch (Exception e) {
            Timber.w(e, "Error loadDataFromNetwork");
            return false;
        }
    }
}
