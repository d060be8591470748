/*
 * Local stand-in for the Mapwize SDK's MWZCoordinate (not the vendor's code): a latitude and
 * longitude, with the floor where one is known.
 */
package io.mapwize.mapwize;

import org.json.JSONException;
import org.json.JSONObject;

public class MWZCoordinate {

    private final double latitude;
    private final double longitude;
    private final Integer floor;

    public MWZCoordinate(double latitude, double longitude) {
        this(latitude, longitude, null);
    }

    public MWZCoordinate(double latitude, double longitude, Integer floor) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Integer getFloor() {
        return floor;
    }

    public String toJSONString() {
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            if (floor != null) {
                json.put("floor", floor.intValue());
            }
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
