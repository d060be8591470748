/*
 * Local stand-in for the Mapwize SDK's MWZDirection (not the vendor's code): a way computed by
 * MWZApi.getDirection from one point to another, its length in metres and its path (coordinates
 * with floors). A direction through several stops holds one subdirection per leg.
 */
package io.mapwize.mapwize;

import java.util.List;

public class MWZDirection {

    private final MWZDirectionPoint from;
    private final MWZDirectionPoint to;
    private final double distance;
    private final List<MWZCoordinate> path;
    private final MWZDirection[] subdirections;

    MWZDirection(MWZDirectionPoint from, MWZDirectionPoint to, double distance,
                 List<MWZCoordinate> path, MWZDirection[] subdirections) {
        this.from = from;
        this.to = to;
        this.distance = distance;
        this.path = path;
        this.subdirections = subdirections;
    }

    public MWZDirectionPoint getFrom() {
        return from;
    }

    public MWZDirectionPoint getTo() {
        return to;
    }

    /** The length of the way, in metres. */
    public double getDistance() {
        return distance;
    }

    public MWZDirection[] getSubdirections() {
        return subdirections;
    }

    List<MWZCoordinate> getPath() {
        return path;
    }
}
