/*
 * Shows stores as markers on a Google map inside a frame layout, with home, navigate and floor
 * controls laid over it. A caller passes the stores and an Activity to init, which starts the
 * MapView once and requests the map asynchronously. onMapReady then sets up the map, places
 * markers and moves the camera, and onMapLoaded fits the camera to every store. Name filtering and
 * the floor chosen in FloorControl both rebuild the markers from mAllStores, so mAllStores,
 * mFloorPlans, mCurrentFloorIdx and mFilterString are shared by these paths. onDestroy and
 * onLowMemory pass host lifecycle events on to the MapView.
 */
package se.melterel.goloyalcore.store;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.beacons.BeaconUtils;
import se.melterel.goloyalcore.models.FloorPlan;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.Preferences;

/**
 * Registers itself as the map's ready and loaded callback and as the floor control's listener, so
 * most work happens in those callbacks rather than in the constructors.
 */
public class StoresMapView extends FrameLayout implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, StoresView, FloorControl.OnFloorChangeListener {

    private static final String TAG = "StoresMapView";
    /**
     * Converted to pixels in focusStores with the screen density, so at density 2.0 the camera
     * keeps 200 px between the outermost markers and the edges.
     */
    private final int MAP_FOCUS_PADDING = 100; // dp
    private Context mContext;
    private MapView mMapView;
    private GoogleMap mGoogleMap;
    private List<Store> mAllStores;
    private List<FloorPlan> mFloorPlans;
    /**
     * Index into the pruned mFloorPlans list; null means no floor is selected and applyFilter then
     * skips the floor test.
     */
    private Integer mCurrentFloorIdx = null;
    private ImageView mHomeButton;
    private ImageView mNavigateButton;

    private FloorControl mFloorControl;

    private StoresView.OnStoreClickListener mClickListener;
    private GoogleMap.OnCameraMoveListener mCameraListener;
    /**
     * Set only by the single-store init and never reset, so it must be true before the list init
     * runs for the controls to be hidden.
     */
    private boolean mSingleStoreMode;
    /**
     * Markers currently on the map, each tagged with its Store; replaceStoreMarkers removes them
     * all before adding new ones.
     */
    private List<Marker> mMarkers;
    /**
     * Used for permission requests and dialogs; it stays null until init is called.
     */
    private Activity mActivity;
    /**
     * Holds the last query so a floor change can rerun the same name filter.
     */
    private String mFilterString = "";
    /**
     * Tracks whether the my-location layer is on; only the navigate button toggles it.
     */
    private boolean mNavEnabled = false;

    public StoresMapView(Context context) {
        this(context, null);
    }

    public StoresMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoresMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;

        // Inflating with this view as the parent attaches the layout's children directly to the
        // frame layout.
        View root = LayoutInflater.from(context).inflate(R.layout.stores_map_view, this);

        mMapView = (MapView) root.findViewById(R.id.stores_map);
        mFloorControl = (FloorControl) root.findViewById(R.id.map_floor_control);
        mFloorControl.setOnFloorChangeListener(this);
        mMarkers = new ArrayList<>();

        mHomeButton = (ImageButton) root.findViewById(R.id.map_home_button);
        mHomeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The home button does nothing until init has supplied stores and the map is
                // ready.
                if (mAllStores == null || mGoogleMap == null) {
                    return;
                }
                focusStores(mAllStores, true);
            }
        });

        mNavigateButton = (ImageButton) root.findViewById(R.id.map_navigate_button);
        // The button is hidden on devices without GPS, but its listener is still set.
        if (!BeaconUtils.phoneHasGps(mContext)) {
            mNavigateButton.setVisibility(GONE);
        }
        mNavigateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoogleMap == null) {
                    return;
                }
                // Only the switch-on path checks that location is enabled; switching off never
                // shows the dialog.
                if (!mNavEnabled && !BeaconUtils.gpsIsEnabled(mContext)) {
                    requestEnableGps();
                    return;
                }

                // setMyLocationEnabled throws a SecurityException without this permission, so the
                // toggle and the icon tint only change after the check passes.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    mNavEnabled = !mNavEnabled;
                    if (mNavEnabled) {
                        mNavigateButton.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        mNavigateButton.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.black), PorterDuff.Mode.SRC_ATOP);
                    }

                    //Navigate
                    mGoogleMap.setMyLocationEnabled(mNavEnabled);
                } else {
                    // On denial the toggle stays as it was, so the user must tap again after
                    // granting.
                    requestLocationPermission();
                }
            }
        });
    }

    /**
     * Sets single-store mode before delegating, so the list init hides the floor and home controls
     * and onMapReady blocks marker clicks.
     */
    public void init(Store store, final Activity activity) {
        mSingleStoreMode = true;
        List<Store> list = new ArrayList<>();
        list.add(store);
        init(list, activity);
    }

    public void init(final List<Store> stores, final Activity activity) {
        mAllStores = stores;
        this.mActivity = activity;
        // The MapView is started only while no map exists: onCreate with no saved state, onResume,
        // then getMapAsync, which later calls onMapReady. A later call after the map exists only
        // swaps mAllStores and the activity, and markers are not redrawn until a filter runs.
        if (mGoogleMap == null) {
            mMapView.onCreate(null);
            mMapView.onResume();
            mMapView.getMapAsync(this);
        }
        if (mSingleStoreMode) {
            mFloorControl.setVisibility(GONE);
            mHomeButton.setVisibility(GONE);
        }
    }

    public List<FloorPlan> getFloorPlans() {
        return mFloorPlans;
    }

    /**
     * The floor control is shown only when more than one plan arrives. Pruning runs after that
     * size check and changes the caller's list in place. For example, three plans with stores only
     * on floors 1 and 2 leave two floors in the control. If init has not set mAllStores yet, no
     * pruning happens.
     */
    public void setFloorPlans(List<FloorPlan> floorPlans) {
        mFloorPlans = floorPlans;
        if (mFloorPlans != null && mFloorPlans.size() > 1) {
            removeFloorsWithoutStores(mFloorPlans, mAllStores);
            mFloorControl.init(mFloorPlans);
            mFloorControl.setVisibility(VISIBLE);
        }
    }

    /**
     * Keeps, in their original order, the plans whose floor appears in at least one store's floor
     * list; the break adds each plan at most once.
     */
    private void removeFloorsWithoutStores(List<FloorPlan> floorPlans, List<Store> stores) {
        if (stores == null || floorPlans == null) {
            return;
        }
        List<FloorPlan> hits = new ArrayList<>();
        for (FloorPlan fp : floorPlans) {
            Log.d(TAG, "removeUnusedFloors: loopin " + fp.getFloor());
            for (Store s : stores) {
                if (s.getFloors().contains(fp.getFloor())) {
                    hits.add(fp);
                    Log.d(TAG, "removeUnusedFloors: has stores");
                    break;
                }
            }
        }
        // Clearing and refilling changes the list that was passed in rather than returning a new
        // one.
        floorPlans.clear();
        floorPlans.addAll(hits);
    }

    private void applyFilter() {
        applyFilter(mFilterString);
    }

    /**
     * A case-insensitive substring match on the store name, for example "sport" matches
     * "Intersport". The matches are then limited to the selected floor and passed to
     * replaceStoreMarkers, which still skips stores without coordinates.
     */
    @Override
    public void applyFilter(String query) {
        mFilterString = query;
        // Before init the query is remembered but nothing is drawn.
        if (mAllStores == null) {
            return;
        }
        List<Store> nameHits = new ArrayList<>();
        for (Store s : mAllStores) {
            if (s.getName().toLowerCase().contains(query.toLowerCase())) {
                nameHits.add(s);
            }
        }

        List<Store> floorHits = new ArrayList<>();
        if (mCurrentFloorIdx != null && mFloorPlans != null) {
            for (Store s : nameHits) {
                // The index refers to the list as pruned by setFloorPlans, which is also the list
                // given to FloorControl.
                if (s.getFloors().contains(mFloorPlans.get(mCurrentFloorIdx).getFloor())) {
                    floorHits.add(s);
                }
            }
        } else {
            floorHits.addAll(nameHits);
        }
        replaceStoreMarkers(floorHits);
    }

    @Override
    public void setOnStoreClickListener(StoresView.OnStoreClickListener listener) {
        this.mClickListener = listener;
    }

    /**
     * Stops the MapView in pause, stop, destroy order and only logs any exception, so the map
     * cleanup below still runs.
     */
    public void onDestroy() {
        try {
            if (mMapView != null) {
                mMapView.onPause();
                mMapView.onStop();
                mMapView.onDestroy();
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d(TAG, e.getMessage());
            }
        }
        if (mGoogleMap != null) {
            mGoogleMap.clear();
            // Turning off the my-location layer needs the same permission, so it is only done when
            // granted.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                mGoogleMap.setMyLocationEnabled(false);
            }
        }
    }

    public void onLowMemory() {
        Log.d(TAG, "onLowMemory: ");
        mMapView.onLowMemory();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        mGoogleMap.setIndoorEnabled(false);
        mGoogleMap.setOnMapLoadedCallback(this);


        // Returning true consumes the click, so in single-store mode tapping the marker neither
        // opens its info window nor moves the camera.
        if (mSingleStoreMode) {
            mGoogleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });
        }

        mGoogleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                // The listener is read on every move, so setOnCameraMoveListener can be called
                // before or after the map is ready.
                if (mCameraListener != null) {
                    mCameraListener.onCameraMove();
                }
            }
        });

        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {
                if (mClickListener != null) {
                    try {
                        // The Store is taken from the marker tag set in replaceStoreMarkers and
                        // handed on after 100 ms through a Handler bound to the current thread's
                        // looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mClickListener.onStoreClick((Store) marker.getTag());
                            }
                        }, 100);
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
            }
        });
        // The first store is the camera centre when no configured position applies.
        Store center = mAllStores.isEmpty() ? null : mAllStores.get(0);

        replaceStoreMarkers(mAllStores);

        // A single store opens at zoom 12; otherwise the configured initial zoom is used.
        // onMapLoaded then moves the camera again.
        float zoom;
        if (mAllStores.size() == 1) {
            zoom = 12.0f;
        } else {
            zoom = GoLoyalCore.getInstance().getProperties().getInitialMapZoom();
        }

        LatLng pos = GoLoyalCore.getInstance().getProperties().getInitialMapPos();
        // With exactly one store, its own coordinates replace any configured position. For
        // example, a store at (59.3, 18.0) opens there at zoom 12, and onMapLoaded then animates
        // to zoom 18. If there is no position at all, the camera is not moved.
        if ((pos == null || mAllStores.size() == 1) && center != null
                && center.getLat() != null && center.getLng() != null) {
            pos = new LatLng(center.getLat(), center.getLng());
        }
        if (pos != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, zoom));
        }
    }

    public void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        mCameraListener = listener;
    }

    /**
     * Does nothing before the map is ready, so filters applied earlier draw nothing until a later
     * call.
     */
    public void replaceStoreMarkers(List<Store> stores) {
        if (mGoogleMap == null) {
            return;
        }

        for (Marker m : mMarkers) {
            m.remove();
        }
        mMarkers.clear();
        for (Store store : stores) {
            // Skips stores with a null coordinate or at exactly (0, 0). A store at (0.0, 18.0)
            // still gets a marker because only one part is zero.
            if (store.getLat() != null && store.getLng() != null && (store.getLat() != 0.0 || store.getLng() != 0.0)) {
                LatLng latLng = new LatLng(store.getLat(), store.getLng());
                Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .title(store.getName())
                        .icon(getMarkerIcon(ContextCompat.getColor(mContext, R.color.mapMarkerFillColor)))
                        .snippet(store.getSummary()));

                // The tag is how the info window click finds the Store again.
                marker.setTag(store);

                mMarkers.add(marker);
            }
        }
    }

    @Override
    public void onMapLoaded() {
        // Fits the camera to every store, not to the filtered set, once the map's tiles have
        // loaded.
        focusStores(mAllStores, true);
    }

    /**
     * Callers guarantee stores is not null, and the home button also checks that mGoogleMap is
     * set. An empty list reaches the loop, finds no points and returns without moving the camera.
     */
    private void focusStores(List<Store> stores, boolean animate) {
        // The one-store path always animates to zoom 18 whatever the animate flag says, and it
        // does not apply the (0, 0) test used below.
        if (stores.size() == 1) {
            if (stores.get(0).getLat() == null || stores.get(0).getLng() == null) {
                return;
            }
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(stores.get(0).getLat(), stores.get(0).getLng()), 18.0f));
            return;
        }

        // The bounds grow to include each valid store, so two stores give the box spanning both,
        // padded by MAP_FOCUS_PADDING on every side.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPoints = false;

        for (Store store : stores) {
            if (store.getLat() != null && store.getLng() != null && (store.getLat() != 0.0 || store.getLng() != 0.0)) {
                LatLng storeLatLng = new LatLng(store.getLat(), store.getLng());
                builder.include(storeLatLng);
                hasPoints = true;
            }
        }
        if (!hasPoints) {
            return;
        }
        LatLngBounds bounds = builder.build();

        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds,
                Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, MAP_FOCUS_PADDING, getResources().getDisplayMetrics())));

        if (animate) {
            mGoogleMap.animateCamera(cameraUpdate);
        } else {
            mGoogleMap.moveCamera(cameraUpdate);
        }
    }

    /**
     * Keeps only the hue of the colour, so the default pin is tinted by hue alone and saturation
     * and brightness are lost; pure red gives hue 0.
     */
    public BitmapDescriptor getMarkerIcon(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /**
     * Stores the new index and reruns the saved name query, so the markers reflect both name and
     * floor.
     */
    @Override
    public void onFloorChange(Integer floorIdx) {
        this.mCurrentFloorIdx = floorIdx;
        applyFilter();
        Log.d(TAG, "onFloorChange: " + mCurrentFloorIdx);
    }

    private void drawPolygon(String coordinates) {
        if (mGoogleMap == null) {
            return;
        }
        mGoogleMap.clear();
        if (coordinates == null || coordinates.isEmpty()) {
            return;
        }

    }

    /**
     * If the system says no rationale is needed but the permission was asked before, the user
     * chose not to be asked again, so an error naming the app is shown. Otherwise the permission
     * is requested with request code 17 and the request is recorded. The result goes to the
     * activity's onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        if (mActivity == null) {
            return;
        }
        // Should we show an explanation?
        if (!ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION)
                && Preferences.getPermissionLocationAsked()) {
            // User has selected "Never ask again", so we can't ask the user again.
            new ErrorHandler(mActivity).handle(mActivity.getString(R.string.goloyal_permission_gps_message,
                    mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager())));
        } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    17);
            Preferences.setPermissionLocationAsked(true);
        }
    }

    /**
     * The dialog cannot be cancelled by tapping outside it; the positive button opens the system
     * location settings and the negative button only dismisses. It needs mActivity from init.
     */
    private void requestEnableGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setCancelable(false);
        builder.setTitle(mActivity.getString(R.string.goloyal_permission_gps_enable_title));
        builder.setMessage(mActivity.getString(R.string.permission_gps_maps_enable_message));
        builder.setPositiveButton(mActivity.getString(R.string.goloyal_permission_gps_enable_enable),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mActivity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });
        builder.setNegativeButton(mActivity.getString(R.string.generic_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
