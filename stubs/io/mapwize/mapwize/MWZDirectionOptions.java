/*
 * Local stand-in for the Mapwize SDK's MWZDirectionOptions (not the vendor's code): how MWZApi
 * computes a direction.
 */
package io.mapwize.mapwize;

public class MWZDirectionOptions {

    private boolean waypointOptimize = false;
    private boolean accessible = false;

    /** When set, the waypoints are visited in the order that keeps each next leg shortest. */
    public void setWaypointOptimize(boolean waypointOptimize) {
        this.waypointOptimize = waypointOptimize;
    }

    /** When set, only the venue's accessible ways are used (lifts, not escalators or stairs). */
    public void setAccessible(boolean accessible) {
        this.accessible = accessible;
    }

    boolean isWaypointOptimize() {
        return waypointOptimize;
    }

    boolean isAccessible() {
        return accessible;
    }
}
