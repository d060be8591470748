/*
 * Local stand-in for the Mapwize SDK's MWZMapViewListener (not the vendor's code): what an
 * MWZMapView reports, as the app's MapwizeFragment receives it. Callbacks come on the main thread.
 */
package io.mapwize.mapwize;

public interface MWZMapViewListener {

    void onMapLoaded();

    void onMapLoad();

    void onReceivedError(String error);

    void onVenueEnter(MWZVenue venue);

    void onVenueExit(MWZVenue venue);

    void onZoomEnd(Integer zoom);

    void onClick(MWZCoordinate coordinate);

    void onContextMenu(MWZCoordinate coordinate);

    void onFloorChange(Integer floor);

    void onFloorsChange(Integer[] floors);

    void onPlaceClick(MWZPlace place);

    void onVenueClick(MWZVenue venue);

    void onMarkerClick(MWZCoordinate coordinate);

    void onMoveEnd(MWZCoordinate coordinate);

    void onUserPositionChange(MWZUserPosition userPosition);

    void onFollowUserModeChange(boolean followUserMode);

    void onDirectionsStart(String info);

    void onDirectionsStop(String info);

    void onMonitoredUuidsChange(String[] uuids);

    void onMissingPermission(String permission);
}
