/*
 * Local stand-in for the Mapwize SDK's MWZVenue (not the vendor's code): a venue read from the
 * app's asset mapwize/venues.json, with its free data (minZoom, maxBounds, defaultCenter,
 * defaultFloor), its floors, its places and its ways (the graph that MWZApi.getDirection walks).
 */
package io.mapwize.mapwize;

import org.json.JSONObject;

import java.util.Map;

public class MWZVenue {

    private final String identifier;
    private final String name;
    private final Map<String, Object> data;
    private final JSONObject source;

    MWZVenue(JSONObject source) {
        this.source = source;
        this.identifier = source.optString("_id");
        this.name = source.optString("name");
        this.data = MWZApi.toMap(source.optJSONObject("data"));
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getData() {
        return data;
    }

    JSONObject getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "MWZVenue{" + identifier + ", " + name + "}";
    }
}
