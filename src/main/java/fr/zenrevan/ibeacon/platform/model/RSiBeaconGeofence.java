/*
 * Builds a circular geofence with id, name, latitude, longitude and radius from a Gson object with
 * short keys. Each key is read only when present, so a missing key leaves its field at zero or
 * null.
 */
package fr.zenrevan.ibeacon.platform.model;

import com.google.gson.JsonObject;

public class RSiBeaconGeofence {

    private int id = 0 ;
    private String name = null;
    private double lat = 0;
    private double lon = 0;
    private float radius = 0;

    public double getLat() {
        return lat;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLong() {
        return lon;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Throws on a null object. Key x fills the latitude and key y the longitude; for example,
     * {"x":48.8,"y":2.3} gives getLat 48.8 and getLong 2.3.
     */
    public static RSiBeaconGeofence fromJson(JsonObject json) throws Exception{
        if ( json == null ) {
            throw new Exception( "Invalid Json" );
        } else {
            RSiBeaconGeofence geofence = new RSiBeaconGeofence();

            if ( json.get("i") != null ) {
                geofence.id = json.get("i").getAsInt();
            }

            if ( json.get("n") != null ) {
                geofence.name = json.get("n").getAsString();
            }

            if ( json.get("x") != null ) {
                geofence.lat = json.get("x").getAsDouble();
            }

            if ( json.get("y") != null ) {
                geofence.lon = json.get("y").getAsDouble();
            }

            if ( json.get("i") != null ) {
                geofence.radius = json.get("i").getAsFloat();
            }

            return geofence;
        }
    }

}
