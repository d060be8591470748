/*
 * Local stand-in for the Mapwize SDK's MWZApi (not the vendor's code; the Mapwize SDK is not
 * served by Maven Central). The venues come from the app's asset mapwize/venues.json instead of
 * the Mapwize servers: {"venues":[{_id, name, accessKey, floorHeight, data, places, ways}]}.
 * A key given to getAccess opens the venues whose accessKey it is. Directions are computed here
 * from the venue's ways: each point joins the nearest way node of its floor, the shortest way
 * between those nodes is found (Dijkstra; a link between floors adds floorHeight metres per
 * floor, and an "accessible": false link is left out when the options ask for accessible ways).
 * Callbacks are given on the main thread, after the call returns.
 */
package io.mapwize.mapwize;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Unlike the Mapwize SDK, which asks its servers, this stub answers every call in the app process:
 * the asset is parsed on first use and then cached, and the venues that getAccess grants are kept
 * only in a static in-memory set. As a result, getVenueWithId refuses a known venue until a
 * matching key has been given in the same process.
 */
public class MWZApi {

    static final String VENUES_ASSET = "mapwize/venues.json";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Set<String> grantedVenueIds = new HashSet<>();
    private static List<MWZVenue> venues;

    public static void getAccess(final String accessKey, final MWZCallback<Map<String, Object>[]> callback) {
        try {
            List<Map<String, Object>> granted = new ArrayList<>();
            for (MWZVenue venue : venuesForAccessKey(accessKey)) {
                synchronized (grantedVenueIds) {
                    grantedVenueIds.add(venue.getIdentifier());
                }
                Map<String, Object> access = new HashMap<>();
                access.put("venueId", venue.getIdentifier());
                access.put("name", venue.getName());
                granted.add(access);
            }
            if (granted.isEmpty()) {
                fail(callback, new Exception("Access refused for key '" + accessKey + "'"));
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object>[] result = granted.toArray(new Map[0]);
                succeed(callback, result);
            }
        } catch (Exception e) {
            fail(callback, e);
        }
    }

    public static void getVenueWithId(String venueId, MWZCallback<MWZVenue> callback) {
        try {
            MWZVenue venue = findVenue(venueId);
            if (venue == null) {
                fail(callback, new Exception("Unknown venue '" + venueId + "'"));
                return;
            }
            synchronized (grantedVenueIds) {
                if (!grantedVenueIds.contains(venueId)) {
                    fail(callback, new Exception("No access to venue '" + venueId + "'"));
                    return;
                }
            }
            succeed(callback, venue);
        } catch (Exception e) {
            fail(callback, e);
        }
    }

    public static void getPlacesForVenue(MWZVenue venue, MWZCallback<List<MWZPlace>> callback) {
        try {
            succeed(callback, placesOf(venue));
        } catch (Exception e) {
            fail(callback, e);
        }
    }

    /**
     * From one point through the waypoints to the end (if any). With waypoint optimisation the
     * next stop is always the nearest remaining one. One subdirection per leg.
     */
    public static void getDirection(MWZDirectionPoint from, MWZDirectionPoint to, List<MWZDirectionPoint> waypoints,
                                    MWZDirectionOptions options, MWZCallback<MWZDirection> callback) {
        try {
            MWZVenue venue = venueOf(from, to, waypoints);
            if (venue == null) {
                fail(callback, new Exception("No venue for these points"));
                return;
            }
            Ways ways = new Ways(venue, options != null && options.isAccessible());
            List<MWZDirectionPoint> remaining = new ArrayList<>();
            if (waypoints != null) {
                remaining.addAll(waypoints);
            }
            boolean optimize = options != null && options.isWaypointOptimize();
            List<MWZDirection> legs = new ArrayList<>();
            MWZDirectionPoint current = from;
            while (!remaining.isEmpty() || to != null) {
                MWZDirection leg = null;
                MWZDirectionPoint next;
                if (remaining.isEmpty()) {
                    next = to;
                    to = null;
                    leg = ways.leg(current, next);
                } else if (!optimize) {
                    next = remaining.remove(0);
                    leg = ways.leg(current, next);
                } else {
                    next = null;
                    for (MWZDirectionPoint candidate : remaining) {
                        MWZDirection candidateLeg = ways.leg(current, candidate);
                        if (candidateLeg != null && (leg == null || candidateLeg.getDistance() < leg.getDistance())) {
                            leg = candidateLeg;
                            next = candidate;
                        }
                    }
                    remaining.remove(next);
                }
                if (leg == null) {
                    fail(callback, new Exception("No way to " + (next != null ? next.getPlaceId() : "the waypoints")));
                    return;
                }
                legs.add(leg);
                current = next;
            }
            if (legs.isEmpty()) {
                fail(callback, new Exception("No destination"));
                return;
            }
            double distance = 0;
            List<MWZCoordinate> path = new ArrayList<>();
            for (MWZDirection leg : legs) {
                distance += leg.getDistance();
                path.addAll(leg.getPath());
            }
            succeed(callback, new MWZDirection(from, current, distance, path, legs.toArray(new MWZDirection[0])));
        } catch (Exception e) {
            fail(callback, e);
        }
    }

    // -- venue data --

    static synchronized List<MWZVenue> allVenues() throws IOException, JSONException {
        if (venues == null) {
            Context context = MWZAccountManager.getContext();
            if (context == null) {
                throw new IllegalStateException("MWZAccountManager.start was not called");
            }
            InputStream in = context.getAssets().open(VENUES_ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("venues");
            List<MWZVenue> loaded = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                loaded.add(new MWZVenue(array.getJSONObject(i)));
            }
            venues = loaded;
        }
        return venues;
    }

    static List<MWZVenue> venuesForAccessKey(String accessKey) throws IOException, JSONException {
        List<MWZVenue> result = new ArrayList<>();
        if (accessKey == null || accessKey.isEmpty()) {
            return result;
        }
        for (MWZVenue venue : allVenues()) {
            if (accessKey.equals(venue.getSource().optString("accessKey"))) {
                result.add(venue);
            }
        }
        return result;
    }

    private static MWZVenue findVenue(String venueId) throws IOException, JSONException {
        for (MWZVenue venue : allVenues()) {
            if (venue.getIdentifier().equals(venueId)) {
                return venue;
            }
        }
        return null;
    }

    /** New place objects each time, so a caller's changes to one stay its own. */
    static List<MWZPlace> placesOf(MWZVenue venue) throws JSONException {
        List<MWZPlace> places = new ArrayList<>();
        JSONArray array = venue.getSource().optJSONArray("places");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            List<MWZTranslation> translations = new ArrayList<>();
            JSONArray titles = json.optJSONArray("translations");
            for (int t = 0; titles != null && t < titles.length(); t++) {
                translations.add(new MWZTranslation(titles.getJSONObject(t).optString("title")));
            }
            JSONObject bounds = json.getJSONObject("bounds");
            places.add(new MWZPlace(json.getString("_id"), venue.getIdentifier(), json.getInt("floor"), translations,
                    toMap(json.optJSONObject("data")), toStyle(json.optJSONObject("style")),
                    toCoordinate(json.getJSONObject("entrance")),
                    new MWZBounds(toCoordinate(bounds.getJSONObject("southWest")), toCoordinate(bounds.getJSONObject("northEast")))));
        }
        return places;
    }

    private static MWZVenue venueOf(MWZDirectionPoint from, MWZDirectionPoint to, List<MWZDirectionPoint> waypoints) throws IOException, JSONException {
        List<MWZDirectionPoint> points = new ArrayList<>(Arrays.asList(from, to));
        if (waypoints != null) {
            points.addAll(waypoints);
        }
        for (MWZDirectionPoint point : points) {
            if (point instanceof MWZPlace) {
                return findVenue(((MWZPlace) point).getVenueId());
            }
        }
        for (MWZDirectionPoint point : points) {
            MWZCoordinate c = point == null ? null : coordinateOf(point);
            for (MWZVenue venue : c == null ? new ArrayList<MWZVenue>() : allVenues()) {
                if (boundsOf(venue).contains(c.getLatitude(), c.getLongitude())) {
                    return venue;
                }
            }
        }
        return null;
    }

    static MWZBounds boundsOf(MWZVenue venue) {
        Map<?, ?> max = (Map<?, ?>) venue.getData().get("maxBounds");
        return new MWZBounds(toCoordinate((Map<?, ?>) max.get("southWest")), toCoordinate((Map<?, ?>) max.get("northEast")));
    }

    static MWZCoordinate coordinateOf(MWZDirectionPoint point) {
        if (point instanceof MWZPlace) {
            MWZPlace place = (MWZPlace) point;
            return new MWZCoordinate(place.getEntrance().getLatitude(), place.getEntrance().getLongitude(), place.getFloor());
        }
        if (point instanceof MWZUserPosition) {
            MWZUserPosition position = (MWZUserPosition) point;
            return new MWZCoordinate(position.getLatitude(), position.getLongitude(), position.getFloor());
        }
        return null;
    }

    /** Metres between two coordinates (flat earth, fine at a venue's scale), floors left out. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dy = (lat2 - lat1) * 111320.0;
        double dx = (lon2 - lon1) * 111320.0 * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static MWZCoordinate toCoordinate(JSONObject json) throws JSONException {
        return new MWZCoordinate(json.getDouble("latitude"), json.getDouble("longitude"));
    }

    private static MWZCoordinate toCoordinate(Map<?, ?> map) {
        return new MWZCoordinate(((Number) map.get("latitude")).doubleValue(), ((Number) map.get("longitude")).doubleValue());
    }

    private static MWZStyle toStyle(JSONObject json) {
        MWZStyle style = new MWZStyle();
        if (json == null) {
            return style;
        }
        style.setMarkerUrl(json.has("markerUrl") ? json.optString("markerUrl") : null);
        style.setStrokeColor(json.has("strokeColor") ? json.optString("strokeColor") : null);
        style.setStrokeOpacity(json.has("strokeOpacity") ? json.optDouble("strokeOpacity") : null);
        style.setStrokeWidth(json.has("strokeWidth") ? json.optInt("strokeWidth") : null);
        style.setFillColor(json.has("fillColor") ? json.optString("fillColor") : null);
        style.setFillOpacity(json.has("fillOpacity") ? json.optDouble("fillOpacity") : null);
        style.setLabelBackgroundColor(json.has("labelBackgroundColor") ? json.optString("labelBackgroundColor") : null);
        style.setLabelBackgroundOpacity(json.has("labelBackgroundOpacity") ? json.optDouble("labelBackgroundOpacity") : null);
        return style;
    }

    /** JSON object to map: whole numbers stay Integer, objects become maps, arrays lists. */
    static Map<String, Object> toMap(JSONObject json) {
        if (json == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, toValue(json.opt(key)));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static <T> void succeed(final MWZCallback<T> callback, final T result) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(result);
            }
        });
    }

    private static void fail(final MWZCallback<?> callback, final Throwable throwable) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(throwable);
            }
        });
    }

    /** A venue's ways: nodes on floors and the links between them. */
    private static class Ways {

        private final List<String> ids = new ArrayList<>();
        private final List<MWZCoordinate> nodes = new ArrayList<>();
        private final Map<Integer, Map<Integer, Double>> links = new HashMap<>();
        private final double floorHeight;

        Ways(MWZVenue venue, boolean accessibleOnly) throws JSONException {
            JSONObject source = venue.getSource();
            floorHeight = source.optDouble("floorHeight", 5.0);
            JSONObject ways = source.getJSONObject("ways");
            JSONArray nodeArray = ways.getJSONArray("nodes");
            for (int i = 0; i < nodeArray.length(); i++) {
                JSONObject node = nodeArray.getJSONObject(i);
                ids.add(node.getString("id"));
                nodes.add(new MWZCoordinate(node.getDouble("latitude"), node.getDouble("longitude"), node.getInt("floor")));
                links.put(i, new HashMap<Integer, Double>());
            }
            JSONArray linkArray = ways.getJSONArray("links");
            for (int i = 0; i < linkArray.length(); i++) {
                JSONObject link = linkArray.getJSONObject(i);
                if (accessibleOnly && !link.optBoolean("accessible", true)) {
                    continue;
                }
                int a = ids.indexOf(link.getString("from"));
                int b = ids.indexOf(link.getString("to"));
                if (a < 0 || b < 0) {
                    throw new JSONException("Unknown node in link " + link);
                }
                double length = length(nodes.get(a), nodes.get(b));
                links.get(a).put(b, length);
                links.get(b).put(a, length);
            }
        }

        private double length(MWZCoordinate a, MWZCoordinate b) {
            double flat = metres(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
            double vertical = floorHeight * Math.abs(a.getFloor() - b.getFloor());
            return flat + vertical;
        }

        private int nearest(MWZCoordinate point) {
            int best = -1;
            double bestDistance = Double.MAX_VALUE;
            for (int i = 0; i < nodes.size(); i++) {
                MWZCoordinate node = nodes.get(i);
                if (point.getFloor() != null && node.getFloor().equals(point.getFloor())) {
                    double d = metres(point.getLatitude(), point.getLongitude(), node.getLatitude(), node.getLongitude());
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = i;
                    }
                }
            }
            return best;
        }

        /** The shortest way from one point to another, or null when there is none. */
        MWZDirection leg(MWZDirectionPoint from, MWZDirectionPoint to) {
            MWZCoordinate a = coordinateOf(from);
            MWZCoordinate b = coordinateOf(to);
            if (a == null || b == null) {
                return null;
            }
            int start = nearest(a);
            int end = nearest(b);
            if (start < 0 || end < 0) {
                return null;
            }
            int n = nodes.size();
            double[] dist = new double[n];
            int[] previous = new int[n];
            boolean[] done = new boolean[n];
            Arrays.fill(dist, Double.MAX_VALUE);
            Arrays.fill(previous, -1);
            dist[start] = 0;
            for (int round = 0; round < n; round++) {
                int u = -1;
                for (int i = 0; i < n; i++) {
                    if (!done[i] && dist[i] < Double.MAX_VALUE && (u < 0 || dist[i] < dist[u])) {
                        u = i;
                    }
                }
                if (u < 0 || u == end) {
                    break;
                }
                done[u] = true;
                for (Map.Entry<Integer, Double> link : links.get(u).entrySet()) {
                    double d = dist[u] + link.getValue();
                    if (d < dist[link.getKey()]) {
                        dist[link.getKey()] = d;
                        previous[link.getKey()] = u;
                    }
                }
            }
            if (dist[end] == Double.MAX_VALUE) {
                return null;
            }
            List<MWZCoordinate> path = new ArrayList<>();
            for (int i = end; i >= 0; i = previous[i]) {
                path.add(0, nodes.get(i));
            }
            path.add(0, a);
            path.add(b);
            double distance = 0;
            for (int i = 1; i < path.size(); i++) {
                distance += length(path.get(i - 1), path.get(i));
            }
            return new MWZDirection(from, to, distance, path, null);
        }
    }
}
