/*
 * Local stand-in for the Mapwize SDK's MWZMapOptions (not the vendor's code): how an MWZMapView
 * opens.
 */
package io.mapwize.mapwize;

public class MWZMapOptions {

    private String apiKey;
    private String accessKey;
    private boolean locationEnabled = true;
    private MWZBounds maxBounds;
    private int minZoom = 0;
    private boolean showUserPositionControl = true;
    private int zoom = 17;
    private MWZCoordinate center;
    private Integer floor;

    /**
     * The key is kept, but nothing in this stub reads it back, so no key is ever checked here; the
     * Mapwize SDK itself needs an API key to reach its service.
     */
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public void setIsLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public void setMaxBounds(MWZBounds maxBounds) {
        this.maxBounds = maxBounds;
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public void setShowUserPositionControl(boolean showUserPositionControl) {
        this.showUserPositionControl = showUserPositionControl;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public void setCenter(MWZCoordinate center) {
        this.center = center;
    }

    public void setFloor(Integer floor) {
        this.floor = floor;
    }

    String getAccessKey() {
        return accessKey;
    }

    MWZBounds getMaxBounds() {
        return maxBounds;
    }

    int getMinZoom() {
        return minZoom;
    }

    int getZoom() {
        return zoom;
    }

    MWZCoordinate getCenter() {
        return center;
    }

    Integer getFloor() {
        return floor;
    }
}
