/*
 * Local stand-in for the Mapwize SDK's MWZUserPosition (not the vendor's code): the user's
 * position on a floor, shown by MWZMapView and usable as a direction start.
 */
package io.mapwize.mapwize;

import org.json.JSONException;
import org.json.JSONObject;

public class MWZUserPosition implements MWZDirectionPoint {

    private final double latitude;
    private final double longitude;
    private final Integer floor;
    private final double accuracy;

    public MWZUserPosition(double latitude, double longitude, Integer floor, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.floor = floor;
        this.accuracy = accuracy;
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

    @Override
    public String getPlaceId() {
        return null;
    }

    public String toJSONString() {
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            json.put("floor", floor);
            json.put("accuracy", accuracy);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
