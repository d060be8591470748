/*
 * Posts a card number as JSON to the configured present-card url with a Basic authorization
 * header, and maps the reply with Gson onto PresentCardFragment.Response. Any failure in building,
 * sending or parsing is printed and leaves the result null instead of raising an exception, and
 * the HTTP client's connections are shut down in every case.
 */
package fr.zenrevan.chorus.net;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.octo.android.robospice.request.SpiceRequest;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.fragments.PresentCardFragment;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import timber.log.Timber;

public class AddPresentCardRequest extends SpiceRequest<PresentCardFragment.Response> {

    private final String mCardNumber;

    public AddPresentCardRequest(String cardNumber) {
        super(PresentCardFragment.Response.class);

        // Rejected at construction, before the value could be concatenated into the request body
        // as the text null.
        if (cardNumber == null) {
            throw new NullPointerException();
        }

        mCardNumber = cardNumber;
    }

    @Override
    public PresentCardFragment.Response loadDataFromNetwork() throws Exception {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        PresentCardFragment.Response responseObject = null;
        String result;
        try {
            String url =  Config.PRESENT_CARD_URL;
            Uri.Builder builder = Uri.parse(url).buildUpon();
            HttpPost httpPost = new HttpPost(builder.toString());
            httpPost.addHeader("Content-Type", "application/json");
            // The credentials are Base64-encoded on one line without wrapping and with the
            // URL-safe alphabet.
            httpPost.addHeader("Authorization", "Basic " + Base64.encodeToString(Config.PRESENT_CARD_CREDENTIALS.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
            // The card number is inserted verbatim, without quotes or escaping: the string 1234
            // produces {"cardNumber":1234}.
            String strEntity = "{\"cardNumber\":" + mCardNumber + "}";
            StringEntity entity = new StringEntity(strEntity, "UTF8");

            httpPost.setEntity(entity);
            // Create a response handler
            ResponseHandler<String> handler = new BasicResponseHandler();
            // BasicResponseHandler returns the body as a string and throws for status codes of 300
            // and above, which lands in the catch below.
            result = httpclient.execute(httpPost, handler);
            Timber.d("AddPresentCardRequest - result :" + result);
            Gson gson = new Gson();
            responseObject = gson.fromJson(result, PresentCardFragment.Response.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        // Null whenever any step above failed.
        return responseObject;
    }
}
