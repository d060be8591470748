/*
 * Local stand-in for the Mapwize SDK's MWZDirectionPoint (not the vendor's code): a start, stop or
 * end of a direction, either a place (MWZPlace) or a position (MWZUserPosition).
 */
package io.mapwize.mapwize;

public interface MWZDirectionPoint {

    /** The place's identifier, or null for a point that is not a place. */
    String getPlaceId();
}
