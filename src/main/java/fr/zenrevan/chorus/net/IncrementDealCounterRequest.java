/*
 * Calls the v2 mobile API's incrementDealsCounter endpoint for one deal and reports whether the
 * server answered with a success code. The url is built from the user token, the deal id and a
 * center trace from the stored center id, then fetched with a GET through HTTPHelper. Every
 * exception raised inside loadDataFromNetwork is caught and turned into false.
 */
package fr.zenrevan.chorus.net;

import android.content.Context;
import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.model.detailed.GoodDealDetailed;
import fr.zenrevan.chorus.util.HTTPHelper;

import org.json.JSONObject;

import timber.log.Timber;

public class IncrementDealCounterRequest extends SpiceRequest<Boolean> {

    private final GoodDealDetailed mDeal;
    private final User mUser;
    private Context mContext;

    public IncrementDealCounterRequest(Context context, GoodDealDetailed deal, User user) {
        super(Boolean.class);

        mDeal = deal;
        mUser = user;
        mContext = context;
    }

    @Override
    public Boolean loadDataFromNetwork() throws Exception {
        try {
            String centerTrace = "appli_android_" + SharedPreferencesStorage.getCenter().getId();
            // A missing user or token is sent as "na", keeping the url's segment count: no user,
            // deal 12 and center 5 give .../incrementDealsCounter/na/12/appli_android_5.
            String token = (mUser == null || mUser.getToken() == null) ? "na" : mUser.getToken();
            String baseUrl = "https://" + Config.PARAM_ApiUrlV2 + "/api/mobile/v1/users/incrementDealsCounter/";
            String url = baseUrl + token + "/" + mDeal.getId() + "/" + centerTrace;
            // No query parameters are added; the parse and build round trip only normalises the
            // url.
            url = Uri.parse(url).buildUpon().toString();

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

                // Only SUCCESS yields true; BAD-TOKEN has no branch here and falls into the
                // generic warning.
                if (code.equals("SUCCESS")) {
                    return true;
                } else if (code.equals("NOT-IMPLEMENTED") || code.equals("INVALID-EZ4-RESPONSE")) {
                    Timber.w("INC.DEALSCOUNT - Code: " + code + ", message:" + message);
                } else {
                    Timber.w("INC.DEALSCOUNT - Not implemented");
                }
            } else {
                // Thrown inside the try block, so the catch below logs it and the request returns
                // false.
                throw new Exception("Invalid json response - missing content");
            }

            return false;
        } catch (Exception e) {
            Timber.w(e, "Error loadDataFromNetwork");
            return false;
        }
    }
}
