/*
 * Local stand-in for the Mapwize SDK's MWZBounds (not the vendor's code): a latitude/longitude box.
 */
package io.mapwize.mapwize;

public class MWZBounds {

    private final MWZCoordinate southWest;
    private final MWZCoordinate northEast;

    public MWZBounds(MWZCoordinate southWest, MWZCoordinate northEast) {
        this.southWest = southWest;
        this.northEast = northEast;
    }

    public MWZCoordinate getSouthWest() {
        return southWest;
    }

    public MWZCoordinate getNorthEast() {
        return northEast;
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= southWest.getLatitude() && latitude <= northEast.getLatitude()
                && longitude >= southWest.getLongitude() && longitude <= northEast.getLongitude();
    }
}
