/*
 * Local stand-in for the Mapwize SDK's MWZMapView (not the vendor's code; the Mapwize SDK is not
 * served by Maven Central). A map renderer is not rebuilt: this plain View draws the places of the
 * current floor of the venues its access key opens (see MWZApi) as boxes in their styles, with
 * their titles, the user's position and the current direction's path, and reports taps, long
 * presses, moves, zooms, floors, the user's position and directions to its MWZMapViewListener.
 */
package io.mapwize.mapwize;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MWZMapView extends View {

    private static final int MAX_ZOOM = 22;

    private final MWZMapOptions options;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private MWZMapViewListener listener;
    private List<MWZVenue> venues = new ArrayList<>();
    private List<MWZPlace> places = new ArrayList<>();
    private final Map<String, MWZStyle> styles = new HashMap<>();
    private final Set<String> promoted = new HashSet<>();
    private Integer floor;
    private int zoom;
    private MWZCoordinate center;
    private int bottomMargin = 0;
    private MWZUserPosition userPosition;
    private MWZVenue userVenue;
    private boolean followUserMode = false;
    private MWZDirection direction;
    private boolean moved = false;

    public MWZMapView(Context context, MWZMapOptions options) {
        super(context);
        this.options = options;
        this.density = context.getResources().getDisplayMetrics().density;
        this.zoom = Math.max(options.getMinZoom(), options.getZoom());
        this.center = options.getCenter();
        this.floor = options.getFloor();
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    listener.onContextMenu(toCoordinate(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                MWZCoordinate c = getCenter();
                center = new MWZCoordinate(c.getLatitude() + distanceY / pxPerDegreeLatitude(),
                        c.getLongitude() + distanceX / pxPerDegreeLongitude());
                moved = true;
                setFollowUserMode(false);
                invalidate();
                return true;
            }
        });
    }

    public void setListener(MWZMapViewListener listener) {
        this.listener = listener;
    }

    /** Loads the venues and places again; onMapLoaded follows, or onReceivedError. */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMapLoad();
                }
                try {
                    List<MWZVenue> loadedVenues = MWZApi.venuesForAccessKey(options.getAccessKey());
                    List<MWZPlace> loadedPlaces = new ArrayList<>();
                    TreeSet<Integer> floors = new TreeSet<>();
                    for (MWZVenue venue : loadedVenues) {
                        for (MWZPlace place : MWZApi.placesOf(venue)) {
                            loadedPlaces.add(place);
                            floors.add(place.getFloor());
                        }
                    }
                    venues = loadedVenues;
                    places = loadedPlaces;
                    if (floor == null && !floors.isEmpty()) {
                        floor = floors.first();
                    }
                    invalidate();
                    if (listener != null) {
                        listener.onFloorsChange(floors.toArray(new Integer[0]));
                        listener.onMapLoaded();
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onReceivedError(String.valueOf(e.getMessage()));
                    }
                }
            }
        });
    }

    public void setStyle(String placeId, MWZStyle style) {
        styles.put(placeId, style);
        invalidate();
    }

    public void setPromotedPlaces(List<MWZPlace> places) {
        promoted.clear();
        if (places != null) {
            for (MWZPlace place : places) {
                promoted.add(place.getIdentifier());
            }
        }
        invalidate();
    }

    public void addPromotedPlace(MWZPlace place) {
        addPromotedPlaceWithId(place.getIdentifier());
    }

    public void addPromotedPlaceWithId(String placeId) {
        promoted.add(placeId);
        invalidate();
    }

    /** The bottom band, in dp, that the map keeps clear (the centre moves up by half of it). */
    public void setBottomMargin(int margin) {
        bottomMargin = margin;
        invalidate();
    }

    public void setZoom(int zoom) {
        this.zoom = Math.max(options.getMinZoom(), Math.min(MAX_ZOOM, zoom));
        invalidate();
        if (listener != null) {
            listener.onZoomEnd(this.zoom);
        }
    }

    public void setFloor(Integer floor) {
        if (floor == null ? this.floor == null : floor.equals(this.floor)) {
            return;
        }
        this.floor = floor;
        invalidate();
        if (listener != null) {
            listener.onFloorChange(floor);
        }
    }

    public void centerOnCoordinates(MWZCoordinate coordinate, int zoom) {
        center = coordinate;
        invalidate();
        if (listener != null) {
            listener.onMoveEnd(coordinate);
        }
        setZoom(zoom);
    }

    public boolean isFollowUserMode() {
        return followUserMode;
    }

    /** While set, the map keeps the user's position in its centre, on its floor. */
    public void setFollowUserMode(boolean followUserMode) {
        if (this.followUserMode == followUserMode) {
            return;
        }
        this.followUserMode = followUserMode;
        if (listener != null) {
            listener.onFollowUserModeChange(followUserMode);
        }
        followUser();
    }

    public MWZUserPosition getUserPosition() {
        return userPosition;
    }

    /** null removes the position. Entering or leaving a venue's bounds is reported. */
    public void setUserPosition(MWZUserPosition userPosition) {
        this.userPosition = userPosition;
        MWZVenue venue = null;
        for (MWZVenue v : venues) {
            if (userPosition != null && MWZApi.boundsOf(v).contains(userPosition.getLatitude(), userPosition.getLongitude())) {
                venue = v;
            }
        }
        if (listener != null && venue != userVenue) {
            if (userVenue != null) {
                listener.onVenueExit(userVenue);
            }
            if (venue != null) {
                listener.onVenueEnter(venue);
            }
        }
        userVenue = venue;
        invalidate();
        if (userPosition != null && listener != null) {
            listener.onUserPositionChange(userPosition);
        }
        followUser();
    }

    /** Shows the direction's path and goes to its start. */
    public void startDirections(MWZDirection direction) {
        this.direction = direction;
        List<MWZCoordinate> path = direction.getPath();
        if (!path.isEmpty()) {
            setFloor(path.get(0).getFloor());
            center = path.get(0);
        }
        invalidate();
        if (listener != null) {
            listener.onDirectionsStart(describe(direction));
        }
    }

    public void stopDirections() {
        if (direction == null) {
            return;
        }
        String info = describe(direction);
        direction = null;
        invalidate();
        if (listener != null) {
            listener.onDirectionsStop(info);
        }
    }

    /** The stand-in puts no markers on the map, so there are none to remove. */
    public void removeMarkers() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }

    // -- drawing --

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP && moved) {
            moved = false;
            if (listener != null) {
                listener.onMoveEnd(getCenter());
            }
        }
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xEE, 0xEE, 0xEE));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * density);
        for (MWZPlace place : places) {
            if (floor == null || !floor.equals(place.getFloor())) {
                continue;
            }
            MWZStyle style = styles.containsKey(place.getIdentifier()) ? styles.get(place.getIdentifier()) : place.getStyle();
            RectF box = toRect(place.getBounds());
            boolean isPromoted = promoted.contains(place.getIdentifier());
            boolean drawn = false;
            if (style != null && style.getFillColor() != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color(style.getFillColor(), style.getFillOpacity()));
                canvas.drawRect(box, paint);
                drawn = true;
            }
            paint.setStyle(Paint.Style.STROKE);
            if (style != null && style.getStrokeColor() != null && style.getStrokeWidth() != null && style.getStrokeWidth() > 0) {
                paint.setColor(color(style.getStrokeColor(), style.getStrokeOpacity()));
                paint.setStrokeWidth(style.getStrokeWidth() * density * (isPromoted ? 2 : 1));
                canvas.drawRect(box, paint);
            } else if (!drawn || isPromoted) {
                paint.setColor(Color.GRAY);
                paint.setStrokeWidth(density * (isPromoted ? 2 : 1));
                canvas.drawRect(box, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setFakeBoldText(isPromoted);
            if (style != null && style.getLabelBackgroundColor() != null) {
                paint.setColor(color(style.getLabelBackgroundColor(), style.getLabelBackgroundOpacity()));
                float half = paint.measureText(place.getTitle()) / 2 + 2 * density;
                canvas.drawRect(box.centerX() - half, box.centerY() - 12 * density, box.centerX() + half, box.centerY() + 4 * density, paint);
            }
            paint.setColor(Color.BLACK);
            canvas.drawText(place.getTitle(), box.centerX(), box.centerY(), paint);
            paint.setFakeBoldText(false);
        }
        if (direction != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(0x18, 0x75, 0xC9));
            paint.setStrokeWidth(4 * density);
            List<MWZCoordinate> path = direction.getPath();
            for (int i = 1; i < path.size(); i++) {
                MWZCoordinate a = path.get(i - 1);
                MWZCoordinate b = path.get(i);
                if (floor != null && floor.equals(a.getFloor()) && floor.equals(b.getFloor())) {
                    canvas.drawLine(x(a.getLongitude()), y(a.getLatitude()), x(b.getLongitude()), y(b.getLatitude()), paint);
                }
            }
        }
        if (userPosition != null && floor != null && floor.equals(userPosition.getFloor())) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(0x00, 0x99, 0xFF));
            canvas.drawCircle(x(userPosition.getLongitude()), y(userPosition.getLatitude()), 6 * density, paint);
        }
    }

    private void onTap(float px, float py) {
        if (listener == null) {
            return;
        }
        MWZCoordinate coordinate = toCoordinate(px, py);
        for (int i = places.size() - 1; i >= 0; i--) {
            MWZPlace place = places.get(i);
            if (floor != null && floor.equals(place.getFloor())
                    && place.getBounds().contains(coordinate.getLatitude(), coordinate.getLongitude())) {
                listener.onPlaceClick(place);
                return;
            }
        }
        for (MWZVenue venue : venues) {
            if (MWZApi.boundsOf(venue).contains(coordinate.getLatitude(), coordinate.getLongitude())) {
                listener.onVenueClick(venue);
                return;
            }
        }
        listener.onClick(coordinate);
    }

    private void followUser() {
        if (followUserMode && userPosition != null) {
            center = new MWZCoordinate(userPosition.getLatitude(), userPosition.getLongitude());
            setFloor(userPosition.getFloor());
            invalidate();
        }
    }

    private MWZCoordinate getCenter() {
        if (center != null) {
            return center;
        }
        MWZBounds bounds = options.getMaxBounds();
        if (bounds != null) {
            return new MWZCoordinate((bounds.getSouthWest().getLatitude() + bounds.getNorthEast().getLatitude()) / 2,
                    (bounds.getSouthWest().getLongitude() + bounds.getNorthEast().getLongitude()) / 2);
        }
        return new MWZCoordinate(0, 0);
    }

    /** Web-map scale: 256 dp for the whole world at zoom 0, doubling at each zoom level. */
    private float pxPerDegreeLongitude() {
        return (float) (256 * density * Math.pow(2, zoom) / 360.0);
    }

    private float pxPerDegreeLatitude() {
        return (float) (pxPerDegreeLongitude() / Math.cos(Math.toRadians(getCenter().getLatitude())));
    }

    private float x(double longitude) {
        return getWidth() / 2f + (float) (longitude - getCenter().getLongitude()) * pxPerDegreeLongitude();
    }

    private float y(double latitude) {
        return (getHeight() - bottomMargin * density) / 2f - (float) (latitude - getCenter().getLatitude()) * pxPerDegreeLatitude();
    }

    private MWZCoordinate toCoordinate(float px, float py) {
        double longitude = getCenter().getLongitude() + (px - getWidth() / 2f) / pxPerDegreeLongitude();
        double latitude = getCenter().getLatitude() - (py - (getHeight() - bottomMargin * density) / 2f) / pxPerDegreeLatitude();
        return new MWZCoordinate(latitude, longitude, floor);
    }

    private RectF toRect(MWZBounds bounds) {
        return new RectF(x(bounds.getSouthWest().getLongitude()), y(bounds.getNorthEast().getLatitude()),
                x(bounds.getNorthEast().getLongitude()), y(bounds.getSouthWest().getLatitude()));
    }

    private static int color(String rgb, Double opacity) {
        int color;
        try {
            color = Color.parseColor(rgb);
        } catch (IllegalArgumentException e) {
            color = Color.GRAY;
        }
        int alpha = opacity == null ? 255 : (int) Math.round(Math.max(0, Math.min(1, opacity)) * 255);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    private static String describe(MWZDirection direction) {
        return direction.getFrom().getPlaceId() + " -> " + direction.getTo().getPlaceId()
                + " (" + Math.round(direction.getDistance()) + " m)";
    }
}
