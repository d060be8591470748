package se.melterel.goloyalcore.rest;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.models.Challenge;

/**
 * An interceptor for all REST calls. Challenges found in responses containing the keyword "challenges"
 * are added to the challenges to notify about.
 */
public class RewardInterceptor implements Interceptor{
    private static final String TAG = "RewardInterceptor";
    private static final String CHALLENGES_KEYWORD = "challenges";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        // The whole body is buffered and a clone is read, so the original buffer is not consumed
        // and the caller still gets the full body.
        BufferedSource source = response.body().source();
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer = source.buffer();
        String clone = buffer.clone().readString(Charset.forName("UTF-8"));

        // Quick look for keyword "challenges" to avoid unnecessary parsing of every returned message
        if (clone.contains("\"" + CHALLENGES_KEYWORD + "\"")) {
            Log.d(TAG, "intercept: Contains keyword " + CHALLENGES_KEYWORD);
            // Only a top-level JSON object is looked into. Other bodies, such as arrays or
            // non-JSON text, are passed through untouched.
            JsonElement root;
            try {
                root = new JsonParser().parse(clone);
            } catch (JsonParseException e) {
                root = null;
            }
            JsonObject jsonObject = root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
            JsonElement challengesElement = jsonObject != null ? jsonObject.get(CHALLENGES_KEYWORD) : null;
            JsonArray challengesJsonArray = challengesElement != null && challengesElement.isJsonArray()
                    ? challengesElement.getAsJsonArray() : null;
            if (challengesJsonArray != null) {
                List<Challenge> challenges = new ArrayList<>();
                Gson gson = new Gson();
                for (int i = 0; i < challengesJsonArray.size(); i++) {
                    Challenge challenge = gson.fromJson(challengesJsonArray.get(i) , Challenge.class);
                    challenges.add(challenge);
                }
                Log.d(TAG, "intercept: Found " + challenges.size() + " challenges");
                // Appends to the shared list, and duplicates from repeated responses are not
                // filtered here.
                GoLoyalCore.getInstance().getChallengesToNotify().addAll(challenges);
            }
        }

        return response;
    }
}
