/*
 * Bound Android service that loads a venue's places and styles from the Mapwize API, indexes them
 * for lookup, styling and autocomplete, and feeds indoor positions to a linked MapServiceDelegate.
 * Clients bind through LocalBinder and call initServiceIfNeededAndUpdate to start the asynchronous
 * Mapwize load and create the NAO location handle. They then call linkWithParent while the map is
 * shown and unlinkWithParent when it is hidden. Positions come from two sources: NAO location
 * callbacks report type 2, and local beacon broadcasts report type 1. Both are dropped while no
 * parent is linked, and the lookup and style getters return null or bare default styles until the
 * load has set MWIsLoaded.
 */
package fr.zenrevan.chorus.map;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.telmeno.naosdk.api.external.NAOERRORCODE;
import com.telmeno.naosdk.api.external.NAOLocationHandle;
import com.telmeno.naosdk.api.external.NAOLocationListener;
import com.telmeno.naosdk.api.external.NAOSensorsListener;
import com.telmeno.naosdk.api.external.NAOServicesConfig;
import com.telmeno.naosdk.api.external.NAOSyncListener;
import com.telmeno.naosdk.api.external.TNAOFIXSTATUS;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.PermissionsUtils;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_forward;

import io.mapwize.mapwize.MWZAccountManager;
import io.mapwize.mapwize.MWZApi;
import io.mapwize.mapwize.MWZCallback;
import io.mapwize.mapwize.MWZMapView;
import io.mapwize.mapwize.MWZPlace;
import io.mapwize.mapwize.MWZStyle;
import io.mapwize.mapwize.MWZVenue;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class MapService extends Service implements NAOLocationListener, NAOSensorsListener {

    private static final String     TAG = "MapService";
    private static final String    TAGNAO = "pdbs";

    private final IBinder mBinder = new LocalBinder();

    /**
     * Set by linkWithParent and cleared by unlinkWithParent; every position callback returns early
     * while it is null.
     */
    private MapServiceDelegate parent = null;

    /**
     * Created at most once by initNAOIfNeededAndUpdate, and only when an app key is configured;
     * while it stays null, link and unlink skip starting and stopping location.
     */
    private NAOLocationHandle mNAOLocationHandle = null;

    /**
     * Only places with a usable oldShopId are indexed here, keyed by their Mapwize identifier.
     */
    private HashMap<String, MWZPlace> MWPlacesByMapwizeId = new HashMap<>();
    /**
     * Keyed by the oldShopId string, then by floor; e.g. id "42" on floors 0 and 1 gives {0:
     * placeA, 1: placeB}, and a second place on the same floor replaces the first.
     */
    private HashMap<String, HashMap<Integer, MWZPlace>> MWPlacesByDataId = new HashMap<>();
    /**
     * Holds the normalized default style of every place in the venue, including places without
     * oldShopId.
     */
    private HashMap<String, MWZStyle> MWStylesByMapwizeId = new HashMap<>();
    /**
     * Each entry maps "norm" to the normalized title, "src" to the display data and identifiers,
     * and "lev" to the floor.
     */
    private ArrayList<HashMap<String, Object>> MWPoisAutocomplete = new ArrayList<>();
    private MWZVenue MWCenter = null;

    /**
     * Becomes true only after all places are indexed; every getter checks it before reading the
     * maps.
     */
    private boolean MWIsLoaded = false;

    private String MWColor_Selected = null;
    /**
     * Lazily filled and cached by MWGetHighlightedStyleForPlaceId from the center's main color.
     */
    private String MWColor_Highlighted = null;

    public class LocalBinder extends Binder {
        public MapService getService() {
            return MapService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Mapwize is set up first, then NAO; each step returns early once its own state is set, so
     * repeat calls after a successful load do no work.
     */
    public void initServiceIfNeededAndUpdate() {
        MWInitAndUpdateIfNeeded();
        initNAOIfNeededAndUpdate(getBaseContext());
    }

    public void linkWithParent(MapServiceDelegate mapServiceParent) {

        if (mapServiceParent == null)
            return;

        parent = mapServiceParent;

        MWLinkWithParent();

        // Location is started only when a NAO handle exists, and the permission check needs an
        // activity supplied by the parent.
        if (mNAOLocationHandle != null) {
            Log.d(TAGNAO, "Map visible : Start location");
            checkPermissionsAndStartLocation(mapServiceParent.getCurrentActivityForAuthorisations());
        }

        // The receiver registered here must be removed in unlinkWithParent, which uses the same
        // receiver instance.
        IntentFilter filter = new IntentFilter();
        filter.addCategory("RSiBEACONV2_SERVICEBROADCAST_CATEGORYEVENT");
        filter.addAction("iBeaconEvent_sendParkingPlaceGeoguidageNotification");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mBeaconV2Receiver, filter);
    }

    public void unlinkWithParent(MapServiceDelegate mapServiceParent) {

        if (mapServiceParent == null)
            return;

        MWUnlinkWithParent();

        // Stops NAO updates while the map is hidden; linkWithParent starts them again.
        if (mNAOLocationHandle != null) {
            Log.d(TAGNAO, "Map not visible : Stop location");
            mNAOLocationHandle.stop();
        }

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mBeaconV2Receiver);

        // Cleared last, so later NAO or broadcast callbacks see no parent and return early.
        parent = null;
    }

    //-- Mapwize --//

    //If needed, load or update Mapwize settings
    private void MWInitAndUpdateIfNeeded() {

        // Only a completed load short-circuits; until a load succeeds, each call starts a new
        // request chain.
        if (MWIsLoaded)
            return;

        MWZAccountManager.start(getBaseContext(), Config.PARAM_MapwizeAppKey);

        Timber.d("Mapwize Center Id = " + Config.PARAM_MapwizeCenterId);

        // Update states
        MWIsLoaded = false;
        // Emptying the indexes makes the getters return null until the new load finishes.
        MWPlacesByMapwizeId.clear();
        MWPlacesByDataId.clear();
        MWStylesByMapwizeId.clear();
        MWPoisAutocomplete.clear();

        //Types
        MWColor_Selected = "#949493";

        // Request chain: access, then the venue, then its places; a failure at any step clears
        // every index and leaves MWIsLoaded false.
        MWZApi.getAccess(Config.PARAM_MapwizeSecurity, new MWZCallback<Map<String, Object>[]>() {
            @Override
            public void onSuccess(Map<String, Object>[] objects) {
                MWZApi.getVenueWithId(Config.PARAM_MapwizeCenterId, new MWZCallback<MWZVenue>() {
                    @Override
                    public void onSuccess(MWZVenue venue) {
                        MWCenter = venue;
                        MWZApi.getPlacesForVenue(MWCenter, new MWZCallback<List<MWZPlace>>() {
                            @Override
                            public void onSuccess(List<MWZPlace> places) {

                                // Cleared again just before filling, so the indexes hold only this
                                // result.
                                MWPlacesByMapwizeId.clear();
                                MWPlacesByDataId.clear();
                                MWStylesByMapwizeId.clear();
                                MWPoisAutocomplete.clear();

                                for (MWZPlace item : places) {

                                    //Styles
                                    MWZStyle itemStyle = item.getStyle();
                                    // A place without a style gets an empty one, so every place
                                    // has an entry in MWStylesByMapwizeId.
                                    if (itemStyle == null)
                                        itemStyle = new MWZStyle();
                                    if (itemStyle.getMarkerUrl() == null || itemStyle.getMarkerUrl().length() <= 0)
                                        itemStyle.setMarkerUrl(null);
                                    itemStyle.setMarkerDisplay(true);
                                    // Stroke is disabled unless width, opacity and color are all
                                    // set and positive; e.g. width 2 with opacity 0 clears the
                                    // color and sets width and opacity to 0.
                                    if (itemStyle.getStrokeWidth() == null || itemStyle.getStrokeWidth() <= 0 || itemStyle.getStrokeOpacity() == null || itemStyle.getStrokeOpacity() <= 0 || itemStyle.getStrokeColor() == null || itemStyle.getStrokeColor().length() == 0) {
                                        itemStyle.setStrokeColor(null);
                                        itemStyle.setStrokeOpacity(0.0);
                                        itemStyle.setStrokeWidth(0);
                                    }
                                    // Same rule for fill: a missing color or a non-positive
                                    // opacity clears the fill.
                                    if (itemStyle.getFillOpacity() == null || itemStyle.getFillOpacity() <= 0 || itemStyle.getFillColor() == null || itemStyle.getFillColor().length() == 0) {
                                        itemStyle.setFillColor(null);
                                        itemStyle.setFillOpacity(0.0);
                                    }
                                    // The label background is kept only when both its color and a
                                    // positive opacity are present.
                                    if (itemStyle.getLabelBackgroundColor() == null || itemStyle.getLabelBackgroundColor().length() <= 0 || itemStyle.getLabelBackgroundOpacity() == null || itemStyle.getLabelBackgroundOpacity() <= 0) {
                                        itemStyle.setLabelBackgroundColor(null);
                                        itemStyle.setLabelBackgroundOpacity(0.0);
                                    }

                                    MWStylesByMapwizeId.put(item.getIdentifier(), itemStyle);

                                    String idKL = null;
                                    // oldShopId may be a String or an Integer; an Integer such as
                                    // 42 becomes "42", while 0 or a negative value leaves idKL
                                    // null.
                                    if (item.getData() != null && item.getData().containsKey("oldShopId")) {
                                        Object rawData = item.getData().get("oldShopId");
                                        if (!(rawData instanceof Integer)) {
                                            idKL = (String) rawData;
                                        } else {
                                            Integer intData = (Integer) rawData;
                                            if (intData != null && intData > 0)
                                                idKL = String.valueOf(intData);
                                        }
                                    }

                                    // Places without a usable idKL keep their style but are left
                                    // out of both place indexes and the autocomplete.
                                    if (idKL != null) {

                                        HashMap<Integer, MWZPlace> currentArray;
                                        if (MWPlacesByDataId.containsKey(idKL))
                                            currentArray = MWPlacesByDataId.get(idKL);
                                        else
                                            currentArray = new HashMap<Integer, MWZPlace>();
                                        // The floor is the inner key, so one shop id can point to
                                        // one place per floor.
                                        currentArray.put(item.getFloor(), item);
                                        MWPlacesByDataId.put(idKL, currentArray);

                                        MWPlacesByMapwizeId.put(item.getIdentifier(), item);

                                        //Find corresponding shop in KL to use its titles in the autocomplete
                                        ShopLight shop = null;
                                        // A non-numeric idKL throws on parsing; the warning is
                                        // logged and the place stays indexed but gets no
                                        // autocomplete entry.
                                        try {
                                            int intIdKl = Integer.parseInt(idKL);
                                            shop = DataHandler.getInstance().loadShopLight(intIdKl);
                                        } catch (Exception ex) {
                                            Timber.w("Key '" + idKL + "' is not a valid KL identifier");
                                        }
                                        if(shop!=null) {

                                            // The normalized title is the search key; the raw
                                            // title stays under "src" for display.
                                            String autoC_Norm = shop.getTitle();
                                            autoC_Norm = MWAutoCompleteNormalize(autoC_Norm);

                                            HashMap<String, Object> autoCompleteHash = new HashMap<>();
                                            autoCompleteHash.put("name", shop.getTitle());
                                            autoCompleteHash.put("desc", shop.getAccessLabel());
                                            autoCompleteHash.put("idKL", idKL);
                                            autoCompleteHash.put("idMW", item.getIdentifier());

                                            HashMap<String, Object> autoCompleteHashDict = new HashMap<>();
                                            autoCompleteHashDict.put("norm", autoC_Norm);
                                            autoCompleteHashDict.put("src", autoCompleteHash);
                                            autoCompleteHashDict.put("lev", item.getFloor());

                                            MWPoisAutocomplete.add(autoCompleteHashDict);
                                        }
                                    }
                                }

                                // Set only here, after every place is processed, so the getters
                                // never see a half-built index.
                                MWIsLoaded = true;
                            }

                            @Override
                            public void onFailure(Throwable throwable) {
                                Timber.w(throwable, "Error during getting places for venue");
                                MWPlacesByMapwizeId.clear();
                                MWPlacesByDataId.clear();
                                MWStylesByMapwizeId.clear();
                                MWPoisAutocomplete.clear();
                                MWIsLoaded = false;
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Timber.w(throwable, "Error during getting venue for "+Config.PARAM_MapwizeCenterId);
                        MWPlacesByMapwizeId.clear();
                        MWPlacesByDataId.clear();
                        MWStylesByMapwizeId.clear();
                        MWPoisAutocomplete.clear();
                        MWIsLoaded = false;
                    }
                });
            }
            @Override
            public void onFailure(Throwable throwable) {
                Timber.w(throwable, "Error during getting access");
                MWPlacesByMapwizeId.clear();
                MWPlacesByDataId.clear();
                MWStylesByMapwizeId.clear();
                MWPoisAutocomplete.clear();
                MWIsLoaded = false;
            }
        });
    }

    //Common operations
    private void MWLinkWithParent() {
    }

    private void MWUnlinkWithParent() {
    }

    private String MWAutoCompleteNormalize(String text) {

        // Empty or null titles yield null rather than an empty search key.
        if (text == null || text.length() <= 0)
            return null;

        // NFD splits accented letters into a base letter plus a combining mark before lowercasing;
        // e.g. "É" becomes "e" followed by a combining acute accent.
        return Normalizer.normalize(text, Normalizer.Form.NFD).toLowerCase();

    }

    public ArrayList<HashMap<String, Object>> MWGetAutocompleteList() {
        // Returns the service's own list, not a copy, and returns null when nothing is loaded or
        // the list is empty.
        if(!MWIsLoaded || MWPoisAutocomplete == null || MWPoisAutocomplete.size() <= 0)
            return null;

        return MWPoisAutocomplete;
    }

    public MWZPlace MWGetPlaceFromMapwizeId(String placeId) {

        // Returns null before loading completes, when the index is empty, or for an id without
        // usable oldShopId.
        if(!MWIsLoaded || MWPlacesByMapwizeId == null || MWPlacesByMapwizeId.size() <= 0)
            return null;

        if(MWPlacesByMapwizeId.containsKey(placeId)) {
            return MWPlacesByMapwizeId.get(placeId);
        }

        return null;
    }

    public HashMap<Integer, MWZPlace> MWGetPlaceFromDataId(String dataId) {

        // The result maps floor to place for one shop id; it is null for unknown ids or before
        // loading completes.
        if(!MWIsLoaded || MWPlacesByDataId == null || MWPlacesByDataId.size() <= 0)
            return null;

        if(MWPlacesByDataId.containsKey(dataId)) {
            return MWPlacesByDataId.get(dataId);
        }

        return null;
    }

    //Map style

    public void resetToDefaultStyle(MWZMapView mapView) {

        // Nothing is applied until the places are loaded.
        if(!MWIsLoaded || MWStylesByMapwizeId == null || MWStylesByMapwizeId.size() <= 0)
            return;

        for(String idPlace : MWStylesByMapwizeId.keySet()) {
            // A fresh copy is applied for each place, so the map view never holds the stored
            // default object.
            MWZStyle mapStyle = MWGetCloneDefaultStyle(MWStylesByMapwizeId.get(idPlace));
            mapView.setStyle(idPlace, mapStyle);
        }
    }

    //Style getters

    private MWZStyle MWGetCloneDefaultStyle(MWZStyle baseStyle) {

        // With a null base the caller gets a new style with the library's defaults, so the style
        // getters never return null.
        MWZStyle mapStyle = new MWZStyle();

        if(baseStyle != null) {
            mapStyle.setMarkerUrl(baseStyle.getMarkerUrl());
            // Marker display is forced on, matching the normalization done during loading.
            mapStyle.setMarkerDisplay(true);

            mapStyle.setStrokeColor(baseStyle.getStrokeColor());
            mapStyle.setStrokeOpacity(baseStyle.getStrokeOpacity());
            mapStyle.setStrokeWidth(baseStyle.getStrokeWidth());

            mapStyle.setFillColor(baseStyle.getFillColor());
            mapStyle.setFillOpacity(baseStyle.getFillOpacity());

            mapStyle.setLabelBackgroundColor(baseStyle.getLabelBackgroundColor());
            mapStyle.setLabelBackgroundOpacity(baseStyle.getLabelBackgroundOpacity());
        }

        return mapStyle;
    }

    /**
     * The stored style is copied, so callers may change the result without altering the default.
     */
    public MWZStyle MWGetDefaultStyleForPlaceId(String placeId) {

        MWZStyle mapStyle = null;
        if(MWIsLoaded && MWStylesByMapwizeId != null && MWStylesByMapwizeId.containsKey(placeId)) {
            mapStyle = MWStylesByMapwizeId.get(placeId);
        }

        return MWGetCloneDefaultStyle(mapStyle);
    }

    /**
     * Starts from a copy of the place's default style and replaces only the fill with the selected
     * gray at full opacity.
     */
    public MWZStyle MWGetSelectedStyleForPlaceId(String placeId, boolean drawAlpha) {

        MWZStyle mapStyle;

        MWZStyle baseStyle = null;
        if(MWIsLoaded && MWStylesByMapwizeId != null && MWStylesByMapwizeId.containsKey(placeId)) {
            baseStyle = MWStylesByMapwizeId.get(placeId);
        }

        mapStyle = MWGetCloneDefaultStyle(baseStyle);

        mapStyle.setFillColor(MWColor_Selected);
        mapStyle.setFillOpacity(1.0);

        return mapStyle;
    }

    public MWZStyle MWGetHighlightedStyleForPlaceId(String placeId) {

        MWZStyle mapStyle;

        MWZStyle baseStyle = null;
        if(MWIsLoaded && MWStylesByMapwizeId != null && MWStylesByMapwizeId.containsKey(placeId)) {
            baseStyle = MWStylesByMapwizeId.get(placeId);
        }

        mapStyle = MWGetCloneDefaultStyle(baseStyle);

        // The center's main color is masked to its low 24 bits and written as six hex digits; e.g.
        // 0xFF1875C9 becomes "#1875C9", which is then cached.
        if (MWColor_Highlighted == null) {
            try {
                MWColor_Highlighted = String.format("#%06X", (0xFFFFFF & SharedPreferencesStorage.getCenter().getMainColor()));
                mapStyle.setFillColor(MWColor_Highlighted);
            } catch (Exception ex) {
                Log.w(TAG, "Unable to get centerMainColor");
                // The fallback color is not cached, so the center color is tried again on the next
                // call.
                mapStyle.setFillColor("#1875C9");
            }
        } else {
            mapStyle.setFillColor(MWColor_Highlighted);
        }
        mapStyle.setFillOpacity(1.0);

        return mapStyle;
    }

    //-- NAO --//

    //If needed, load or update NAO settings
    private void initNAOIfNeededAndUpdate(Context context) {

        // The handle is created once; later calls return here without syncing again.
        if(mNAOLocationHandle != null)
            return;

        String NAOKey = Config.PARAM_NAOAppKey;

        // With no key configured no handle is made, so NAO location stays off for the service's
        // lifetime.
        if (NAOKey != null && !NAOKey.isEmpty()) {
            if(NaoService.ENABLE_DEBUG) {
                Log.d(TAGNAO, "Enable debug for NAO");
                // In debug mode the configured key is replaced by the emulator key.
                NAOKey = "emulator";//for debug
            }
            Log.d(TAGNAO, "initNAOIfNeededAndUpdate - " + NAOKey);
            // This service is passed as both the location listener and the sensors listener, so
            // the callbacks below receive every NAO event.
            mNAOLocationHandle = new NAOLocationHandle(this, NaoService.class, NAOKey, this, this);

            // Synchronization results are only logged; location start does not wait for them.
            mNAOLocationHandle.synchronizeData(new NAOSyncListener() {
                @Override
                public void onSynchronizationSuccess() {
                    Log.d(TAGNAO, "Synchronization Success");
                }

                @Override
                public void onSynchronizationFailure(NAOERRORCODE naoerrorcode, String s) {
                    Log.d(TAGNAO, "Synchronization failure - " + naoerrorcode + " -> " + s);
                }
            });
        }
    }

    @Override
    public void onLocationChanged(Location currentLocation) {

        Log.d(TAGNAO, "onLocationChanged - " + currentLocation);

        if (parent == null)
            return;

        if (currentLocation == null)
            return;

        // Latitude goes into x and longitude into y, the order used in the delegate call.
        double x = currentLocation.getLatitude();
        double y = currentLocation.getLongitude();

        //meters to ... something
        int altitudeLevelTemp = (int) (currentLocation.getAltitude() / 5);

        // getGeolocDate is compared with the current time as a deadline: a negative level is
        // dropped while another type is active and its deadline has not passed.
        long timeNow = System.currentTimeMillis();
        long timeTo = parent.getGeolocDate();

        //Ignore negative levels while another geoloc type is still valid
        if (altitudeLevelTemp < 0 && parent.getGeolocType() != 2 && timeNow < timeTo) {
            Timber.d("Geoguidage NAO - Non pris en compte");
            return;
        }

        try {
            // Type 2 marks a NAO position; a failure in the parent is logged and does not reach
            // the NAO SDK.
            parent.geolocUpdateCurrentPosType(2, altitudeLevelTemp, x, y, false);
        } catch (Exception ex) {
            Timber.w("Error set coordinnate");
        }
    }

    @Override
    public void onLocationStatusChanged(TNAOFIXSTATUS tnaofixstatus) {
        Log.d(TAGNAO, "onLocationStatusChanged - " + tnaofixstatus.toString());
    }


    @Override
    public void onEnterSite(String s) {
        Log.d(TAGNAO, "onEnterSite - " + s);
    }

    @Override
    public void onExitSite(String s) {
        Log.d(TAGNAO, "onExitSite - " + s);
    }

    @Override
    public void onError(NAOERRORCODE naoerrorcode, String s) {
        Log.w(TAGNAO, "onError - " + naoerrorcode + " : " + s);
    }

    @Override
    public void requiresCompassCalibration() {
        Log.d(TAGNAO, "requiresCompassCalibration");
        Context context = getApplicationContext();
        // Each of these requests only shows a short toast; nothing else changes.
        Toast.makeText(context, context.getResources().getString(R.string.nao_request_calibratephone), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requiresWifiOn() {
        Log.d(TAGNAO, "requiresWifiOn");
        Context context = getApplicationContext();
        Toast.makeText(context, context.getResources().getString(R.string.nao_request_wifion), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requiresBLEOn() {
        Log.d(TAGNAO, "requiresBLEOn");
        Context context = getApplicationContext();
        Toast.makeText(context, context.getResources().getString(R.string.nao_request_bleon), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requiresLocationOn() {
        Log.d(TAGNAO, "requiresLocationOn");
        Context context = getApplicationContext();
        Toast.makeText(context, context.getResources().getString(R.string.nao_request_locationon), Toast.LENGTH_SHORT).show();
    }

    /* NAO Internals */

    private void onPermissionsGranted() {
        Log.d(TAGNAO, "Location starts ...");
        // The handle must already exist; this is reached only through linkWithParent, which checks
        // it.
        mNAOLocationHandle.start();
    }

    private void onPermissionsRefused() {
        Log.d(TAGNAO, "onPermissionsRefused");
        Context context = getApplicationContext();
        Toast.makeText(context, context.getResources().getString(R.string.nao_permissionsrefused_message), Toast.LENGTH_SHORT).show();
    }

    private void checkPermissionsAndStartLocation(Activity activity) {
        // When clicked, the listener handed to the permission request shows the refusal toast.
        DialogInterface.OnClickListener proceedAnyway = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPermissionsRefused();
            }
        };

        // A true result means every permission is already granted, so location starts at once;
        // otherwise nothing starts here.
        boolean success = PermissionsUtils.checkAndRequest(activity, NAOServicesConfig.BASIC_PERMISSIONS, getResources().getString(R.string.nao_permissions_message), 0, proceedAnyway);
        if (success) {
            //All permissions have already been granted - Proceed with the normal flow
            onPermissionsGranted();
        }

    }

    /* AFA Internals */

    private BroadcastReceiver mBeaconV2Receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            // The action is matched case-insensitively, and errors while processing are logged so
            // the receiver does not throw.
            if (intent.getAction().equalsIgnoreCase("iBeaconEvent_sendParkingPlaceGeoguidageNotification")) {
                try {
                    processIntentAFAGeoguidage(intent);
                } catch (Exception ex) {
                    Timber.w(ex, "Process event error");
                }
            }
        }
    };

    private void processIntentAFAGeoguidage(Intent intent) throws Exception {

        if (parent == null)
            return;

        // Both a missing payload and a JSON null clear the beacon position.
        JsonObject json = JSMethod_forward.getIBeaconForwardMetaFromIntent(intent);
        // A missing payload clears the beacon position (type 1, removeCurrent true).
        if (json == null || json.isJsonNull()) {
            parent.geolocUpdateCurrentPosType(1, 0, 0, 0, true);
            return;
        }

        // A payload without "status" throws here, and the receiver logs the error.
        int status = json.get("status").getAsInt();

        if (status == 1) {
            double x = json.get("x").getAsDouble();
            double y = json.get("y").getAsDouble();

            try {
                // Status 1 reports a beacon position as type 1 with level -99 and the given
                // coordinates.
                parent.geolocUpdateCurrentPosType(1, -99, x, y, false);
            } catch (Exception ex) {
                Timber.w("Error set coordinnate");
            }
        } else {
            // Any status other than 1 removes the current beacon position.
            parent.geolocUpdateCurrentPosType(1, 0, 0, 0, true);
        }

    }

}
