/*
 * Local stand-in for the Mapwize SDK's MWZPlace (not the vendor's code): a place of a venue on one
 * floor, a box with an entrance, its titles, its style and its free data (where the centre's
 * shop id sits under "oldShopId").
 */
package io.mapwize.mapwize;

import java.util.List;
import java.util.Map;

public class MWZPlace implements MWZDirectionPoint {

    private final String identifier;
    private final String venueId;
    private final Integer floor;
    private final List<MWZTranslation> translations;
    private final Map<String, Object> data;
    private final MWZStyle style;
    private final MWZCoordinate entrance;
    private final MWZBounds bounds;

    MWZPlace(String identifier, String venueId, Integer floor, List<MWZTranslation> translations,
             Map<String, Object> data, MWZStyle style, MWZCoordinate entrance, MWZBounds bounds) {
        this.identifier = identifier;
        this.venueId = venueId;
        this.floor = floor;
        this.translations = translations;
        this.data = data;
        this.style = style;
        this.entrance = entrance;
        this.bounds = bounds;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Integer getFloor() {
        return floor;
    }

    public List<MWZTranslation> getTranslations() {
        return translations;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public MWZStyle getStyle() {
        return style;
    }

    public MWZCoordinate getEntrance() {
        return entrance;
    }

    @Override
    public String getPlaceId() {
        return identifier;
    }

    String getVenueId() {
        return venueId;
    }

    MWZBounds getBounds() {
        return bounds;
    }

    String getTitle() {
        return translations.isEmpty() ? identifier : translations.get(0).getTitle();
    }

    @Override
    public String toString() {
        return "MWZPlace{" + identifier + ", floor " + floor + ", " + getTitle() + ", data " + data + "}";
    }
}
