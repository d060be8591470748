/*
 * Fetches the movies programmed in one cinema and returns them as Movie objects, each carrying its
 * own events. The cinema id is wrapped as JSON, url-encoded and substituted for the first %s of
 * the configured url; the GET response body is then handed to parseJson. Unlike the other requests
 * in this package, network and parse errors are printed and rethrown, so the caller gets a failure
 * instead of a null or false result.
 */
package fr.zenrevan.chorus.net;

import android.net.Uri;

import com.octo.android.robospice.request.SpiceRequest;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.model.Movie;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request for getting the list of movies programmed in the cinema selected. The query is : cinemaId.
 */
public class MoviesListRequest extends SpiceRequest<ArrayList> {
    private static final String TAG = "MoviesListRequest";

    private final int mCinemaId;

    public MoviesListRequest(int cinemaId) {
        super(ArrayList.class);
        mCinemaId = cinemaId;
    }

    @Override
    public ArrayList<Movie> loadDataFromNetwork() throws Exception {
        DefaultHttpClient httpclient = new DefaultHttpClient();
        ArrayList<Movie> moviesList = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cinemaID", mCinemaId);
            String url = Config.getMoviesListUrl();
            // Example: cinema 7 gives {"cinemaID":7}, encoded as %7B%22cinemaID%22%3A7%7D,
            // replacing only the first %s.
            url = StringUtils.replaceOnce(url, "%s", URLEncoder.encode(jsonObject.toString(), "UTF-8"));
            Uri.Builder builder = Uri.parse(url).buildUpon();
            HttpGet httpGet = new HttpGet(builder.toString());
            ResponseHandler<String> handler = new BasicResponseHandler();
            // BasicResponseHandler throws for status codes of 300 and above, so error replies
            // reach the catch below.
            String jsonResponse = httpclient.execute(httpGet, handler);
            if (jsonResponse != null) {
                moviesList = parseJson(jsonResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return moviesList;
    }

    /**
     * Expects a top-level array whose objects may hold a results array; inside it, objects with
     * events and contents arrays. If several carry them, the last seen wins. Movies are indexed by
     * id, events are attached through content_id, and each movie is parsed into a Movie, dropping
     * those whose parse returns false. When either array is absent, the list returned is empty.
     */
    private ArrayList<Movie> parseJson(String jsonResponse) {
        ArrayList<Movie> moviesList = new ArrayList<>();
        HashMap<Integer, JSONObject> moviesListJson = new HashMap<>();
        try {
            JSONArray json = new JSONArray(jsonResponse);
            JSONArray eventsListJson = null;
            JSONArray moviesListJSONArray = null;
            for (int i = 0; i < json.length(); i++) {
                if (json.get(i) instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) json.get(i);
                    if (jsonObject.has("results")) {
                        JSONArray eventItem = jsonObject.getJSONArray("results");
                        for (int j = 0; j < eventItem.length(); j++) {
                            if (eventItem.get(j) instanceof JSONObject) {
                                JSONObject eventsJSONObject = (JSONObject) eventItem.get(j);
                                if (eventsJSONObject.has("events")) {
                                    eventsListJson = eventsJSONObject.getJSONArray("events");
                                }
                                if (eventsJSONObject.has("contents")) {
                                    moviesListJSONArray = eventsJSONObject.getJSONArray("contents");
                                }
                            }
                        }
                    }
                }
            }
            if (moviesListJSONArray != null && eventsListJson != null) {
                for (int i = 0; i < moviesListJSONArray.length(); i++) {
                    JSONObject movieJson = moviesListJSONArray.getJSONObject(i);
                    // Gives every movie an empty events array, replacing any sent by the server,
                    // so the attach step below can always append.
                    movieJson.put("events",new JSONArray());
                    // Movies sharing an id collapse to the last one read.
                    moviesListJson.put(movieJson.getInt("id"), movieJson);
                }
                for (int i = 0; i < eventsListJson.length(); i++) {
                    JSONObject eventsJson = eventsListJson.getJSONObject(i);
                    try {
                        // content_id is read as a string and converted; a non-numeric value throws
                        // here and only that event is skipped, and events with an unknown movie id
                        // are dropped.
                        JSONObject movieJson = moviesListJson.get(Integer.valueOf(eventsJson.getString("content_id")));

                        if(movieJson != null){
                            movieJson.getJSONArray("events").put(eventsJson);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // HashMap iteration order, so the result does not follow the server's order.
                for (JSONObject movieJson : moviesListJson.values()) {
                    Movie movie = new Movie();
                    if (movie.parse(movieJson)) {
                        moviesList.add(movie);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped as a RuntimeException, which loadDataFromNetwork's catch prints and
            // rethrows.
            throw new RuntimeException(e);
        }
        return moviesList;
    }
}
