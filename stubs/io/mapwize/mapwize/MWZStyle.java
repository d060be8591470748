/*
 * Local stand-in for the Mapwize SDK's MWZStyle (not the vendor's code): how MWZMapView draws a
 * place. Colours are "#RRGGBB" strings, opacities 0..1, the stroke width in dp.
 */
package io.mapwize.mapwize;

public class MWZStyle {

    private String markerUrl;
    private Boolean markerDisplay;
    private String strokeColor;
    private Double strokeOpacity;
    private Integer strokeWidth;
    private String fillColor;
    private Double fillOpacity;
    private String labelBackgroundColor;
    private Double labelBackgroundOpacity;

    public String getMarkerUrl() {
        return markerUrl;
    }

    public void setMarkerUrl(String markerUrl) {
        this.markerUrl = markerUrl;
    }

    public void setMarkerDisplay(Boolean markerDisplay) {
        this.markerDisplay = markerDisplay;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    public void setStrokeOpacity(Double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public Integer getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(Integer strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public void setFillOpacity(Double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public String getLabelBackgroundColor() {
        return labelBackgroundColor;
    }

    public void setLabelBackgroundColor(String labelBackgroundColor) {
        this.labelBackgroundColor = labelBackgroundColor;
    }

    public Double getLabelBackgroundOpacity() {
        return labelBackgroundOpacity;
    }

    public void setLabelBackgroundOpacity(Double labelBackgroundOpacity) {
        this.labelBackgroundOpacity = labelBackgroundOpacity;
    }
}
