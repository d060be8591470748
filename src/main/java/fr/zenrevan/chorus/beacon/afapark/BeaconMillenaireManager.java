/*
 * Connects the AFAPARK parking feature to the beacon engine and keeps the user's current parking
 * place. The singleton's start loads the script into the shared datasource, builds two lookup
 * indexes from its "mappingPark" value and sets the script flags. It then listens for the script's
 * parking-place event and starts the engine with a beacon transformer and script helpers that read
 * those indexes. The static methods store, expire and clear the current place through the same
 * shared area, and each store or clear posts a ParkingPlaceUpdate event on the bus.
 */
package fr.zenrevan.chorus.beacon.afapark;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2DatasourceDefault;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2JSUpdateProtocol;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2Manager;
import fr.zenrevan.chorus.model.ParkingPlace;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_forward;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.mozilla.javascript.Scriptable;

import timber.log.Timber;

public class BeaconMillenaireManager {

	private final static String TAG = "BeaconMillenaireManager";
	/**
	 * Created lazily by getInstance; start must run on it before the script's lookups can find any
	 * mapping.
	 */
	private static BeaconMillenaireManager uniqInstance = null;

	/**
	 * Lifetime of a saved parking place. It is also handed to the script and used by
	 * setParkingPlace to compute the expiry.
	 */
	public static int AFAPARK_TIMEOUT_HOURS = 12;

	/**
	 * Local broadcast sent whenever the script reports a parking place, so listeners can reload
	 * it.
	 */
	public static String ACTION_NEEDTOUPDATE_PARKINGAFAPARK = "_internalACTION_NEEDTOUPDATE_PARKINGAFAPARK";

	/**
	 * Entries whose second element starts with this prefix (case-insensitive, two characters) are
	 * left out of mappingPark. They can still be added to the geoguidance index.
	 */
	private static String AFAPARK_FILTER_VERRUE = "Y ";

	private Application currentApp = null;
	/**
	 * Request code for each notification's PendingIntent, raised per notification so each one gets
	 * its own PendingIntent.
	 */
	private int pushId = 0;
	/**
	 * Keyed by "k_" plus the shared mapping's entry key, holding that entry's raw array.
	 */
	private HashMap<String, JsonArray> mappingPark = new HashMap<String, JsonArray>();
	/**
	 * Keyed by "k_" plus the entry's element 2, holding [title, lat, lng, level].
	 */
	private HashMap<String, JsonArray> mappingParkGeoguidage = new HashMap<String, JsonArray>();

	public static BeaconMillenaireManager getInstance() {
		if ( uniqInstance == null )
			uniqInstance = new BeaconMillenaireManager();

		return uniqInstance;
	}

	public void start(String jsCode, Application currentApp) throws Exception {
		this.currentApp = currentApp;

		// Log
		LogManager.setVerboseLoggingEnabled(false);

		// Set samples parameters
		BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
		// Running-average samples older than five seconds are dropped from the RSSI average.
		RunningAverageRssiFilter.setSampleExpirationMilliseconds(5000);

		// Datasource
		RSiBeaconV2DatasourceDefault beaconDataSource = RSiBeaconV2DatasourceDefault.getInstance();
		beaconDataSource.init(currentApp);
		// The indexes are built only during start, right after this sync. A later change to the
		// shared "mappingPark" is not seen until start runs again.
		beaconDataSource.RSiBeacon_sync(jsCode, true);

		// Load mapping
		this.updateAFAParkMapping();

		// Set param
		beaconDataSource.RSiBeacon_sharedAreaWriteValue("processAFAPARKGeoguidage", new Integer(0));
		// Geoguidance starts off (0) until activateGeoguidage writes 1.
		beaconDataSource.RSiBeacon_sharedAreaWriteValue("processAFAPARKTimeoutParking", new Integer(AFAPARK_TIMEOUT_HOURS));

		// Listen to "sendParkingPlaceNotification"
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addCategory("RSiBEACONV2_SERVICEBROADCAST_CATEGORYEVENT");
		intentFilter.addAction("iBeaconEvent_sendParkingPlaceNotification");
		// The receiver is registered on the application context and never unregistered. Calling
		// start twice therefore gives two listeners and two notifications per event.
		LocalBroadcastManager.getInstance(this.currentApp.getApplicationContext()).registerReceiver(new BroadcastReceiver() {

			public void onReceive(Context arg0, Intent intent) {
				if ( intent.getAction().equalsIgnoreCase("iBeaconEvent_sendParkingPlaceNotification") ) {
					try {
						processIntent(intent);
					} catch (Exception e) {
						// A failing event is logged and dropped, so one bad intent does not stop
						// later ones.
						Timber.w("Process event error", e);
						Timber.w("Error", e);
					}
				}
			}

		}, intentFilter);

		// Set transformer
		RSiBeaconV2Manager.getInstance().setBeaconTransformer(new BeaconMillenaireTransformer());

		// Start
		BeaconMillenaireManager me = this;
		RSiBeaconV2Manager.getInstance().start(beaconDataSource, new RSiBeaconV2JSUpdateProtocol() {

			@Override
			public void prepareJSContextMainThread(org.mozilla.javascript.Context js_ctx, Scriptable js_scope) throws Exception {
				// Init & attach
				JSMethod_specific jsSpecific = new JSMethod_specific(me);
				// Gives the script access to getPlaceForKey and getCoordForKey, which read this
				// instance's indexes.
				jsSpecific.attach(js_ctx, js_scope);
			}

		}, this.currentApp);

	}

	/**
	 * If the forwarded meta has no "placeId", get returns null and getAsString throws. The
	 * receiver then logs the error, and no broadcast or notification is sent.
	 */
	private void processIntent(Intent intent) throws Exception {
		JsonObject jsObjectMeta = JSMethod_forward.getIBeaconForwardMetaFromIntent(intent);
		String placeId = jsObjectMeta.get("placeId").getAsString();

		if ( this.currentApp != null ) {
			LocalBroadcastManager.getInstance(this.currentApp.getApplicationContext()).sendBroadcast(new Intent(ACTION_NEEDTOUPDATE_PARKINGAFAPARK));
		}

		// The place id is passed as the format argument of the notification message string.
		this.showNotification(	this.currentApp.getApplicationContext().getString(R.string.parking_notification_titre), 
								this.currentApp.getApplicationContext().getString(R.string.parking_notification_message, placeId));

		AnalyticsUtils.getInstance().click(AnalyticsUtils.KLATClick.KLATClick_Popup_PlaceOfParking_SHOWYES, null);
	}

	private void showNotification(String title, String message) {
		if ( this.currentApp == null )
			return;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this.currentApp.getApplicationContext())
		.setSmallIcon(R.drawable.ic_launcher).setContentTitle(title)
		.setContentText(message);

		Intent notifyIntent = new Intent(this.currentApp.getApplicationContext(), MainActivity.class);
		notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT with a fresh request code each time means every notification gets
		// its own PendingIntent opening MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.currentApp.getApplicationContext(), pushId++, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_ALL);
		NotificationManager notificationManager = (NotificationManager)this.currentApp.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is fixed at 1, so a new parking notification replaces the previous
		// one.
		notificationManager.notify(1, builder.build());
	}

	// GetterSetters
	public HashMap<String, JsonArray> getMappingPark() {
		return mappingPark;
	}

	public HashMap<String, JsonArray> getMappingParkGeoguidage() {
		return mappingParkGeoguidage;
	}


	private void updateAFAParkMapping() throws Exception {
		Timber.d("Update mapping afapark");
		
		// Both maps are replaced rather than cleared. A reference obtained earlier from a getter
		// keeps the old contents, and a missing shared mapping leaves both empty.
		this.mappingPark = new HashMap<String, JsonArray>();
		this.mappingParkGeoguidage = new HashMap<String, JsonArray>();

		// Read mapping from shared area
		Object sharedObjMap = RSiBeaconV2DatasourceDefault.getInstance().RSiBeacon_sharedAreaReadValue("mappingPark");
		if ( sharedObjMap == null )
			return;

		JsonObject objMapping = (JsonObject)sharedObjMap;

		// Create index by key
		for (Map.Entry<String, JsonElement> e : objMapping.entrySet()) {
			// Expected entry layout: 0 level number, 1 place id, 2 geoguidance key, 3 title, 4
			// latitude string, 5 longitude string. A shorter array makes get throw, and start
			// fails.
			JsonArray arrayInfos = e.getValue().getAsJsonArray();

			// Create index by key
			if ( arrayInfos.get(1).getAsString().regionMatches(true, 0, AFAPARK_FILTER_VERRUE, 0, 2) == false ) {
				String key = "k_" + e.getKey();
				this.mappingPark.put(key, arrayInfos);
			}

			// Read latlng
			String afaparkKeyLatLng = arrayInfos.get(2).getAsString();
			if ( afaparkKeyLatLng == null || afaparkKeyLatLng.equalsIgnoreCase("") ) continue;

			// Fill with parking
			Number levelParking = arrayInfos.get(0).getAsNumber();
			String titreParkingS = arrayInfos.get(3).getAsString();
			String latParkingS = arrayInfos.get(4).getAsString();
			String lngParkingS = arrayInfos.get(5).getAsString();
			// An entry reaches the geoguidance index only when level, title, latitude and
			// longitude are all present and non-empty.
			if ( levelParking == null || titreParkingS == null || titreParkingS.equalsIgnoreCase("") || latParkingS == null || latParkingS.equalsIgnoreCase("") || lngParkingS == null || lngParkingS.equalsIgnoreCase("") )
				continue;

			JsonArray arrayCoord = new JsonArray();
			arrayCoord.add(titreParkingS);
			// Float.valueOf throws NumberFormatException on a non-numeric coordinate, which
			// propagates out of start.
			arrayCoord.add(Float.valueOf(latParkingS));
			arrayCoord.add(Float.valueOf(lngParkingS));
			arrayCoord.add(levelParking);

			// Example: entry "A12" → [2, "A12", "P3", "Zone", "48.85", "2.35"] gives mappingPark
			// "k_A12" → that array, and geoguidance "k_P3" → ["Zone", 48.85, 2.35, 2].
			String keyLatLng = "k_" + afaparkKeyLatLng;
			this.mappingParkGeoguidage.put(keyLatLng, arrayCoord);
		}
	}

	
	public static void setParkingPlace(ParkingPlace place) throws Exception {
		RSiBeaconV2DatasourceDefault beaconDataSource = RSiBeaconV2DatasourceDefault.getInstance();

		if (place != null) {
			// Stores the expiry, not the save time: now plus 12 × 3600 × 1000 = 43,200,000 ms. The
			// arithmetic fits in an int.
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("currPlace_date", new Date().getTime() + (AFAPARK_TIMEOUT_HOURS * 3600 * 1000));
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("currPlace_id", place.id);
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("currPlace_level", place.level);
		}
		else {
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("currPlace_date", null);
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("currPlace_id", null);
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("currPlace_level", null);
		}
		
		// Posted after both saving and clearing, so subscribers refresh in either case.
		BusProvider.getInstance().post(new Event.ParkingPlaceUpdate());
	}
	
	/**
	 * Lists every entry of the shared mapping, including those with the filtered prefix that
	 * mappingPark excludes. A failed read is logged and gives an empty list.
	 */
	public static ArrayList<ParkingPlace> getParkingPlaces() {
		RSiBeaconV2DatasourceDefault beaconDataSource = RSiBeaconV2DatasourceDefault.getInstance();
		JsonObject objMapping= null;
		try {
			objMapping = (JsonObject) beaconDataSource.RSiBeacon_sharedAreaReadValue("mappingPark");
		} catch (Exception e) {
			Timber.w("Error getting AFAPARK mappingPark", e);
		}
		
		ArrayList<ParkingPlace> parkingPlaces = new ArrayList<ParkingPlace>();
		if (objMapping != null) {
			for (Map.Entry<String, JsonElement> entry : objMapping.entrySet()) {
				parkingPlaces.add(new ParkingPlace(entry.getValue().getAsJsonArray().get(1).getAsString()
						, String.valueOf(entry.getValue().getAsJsonArray().get(0).getAsInt())));
			}
		}
		return parkingPlaces;
	}
	
	public static ParkingPlace getParkingPlace() throws Exception {
		ParkingPlace parking = null;
		RSiBeaconV2DatasourceDefault beaconDataSource = RSiBeaconV2DatasourceDefault.getInstance();
		Object obj = beaconDataSource.RSiBeacon_sharedAreaReadValue("currPlace_date");
        Long currPlace_date = null; 
		
        // Numbers written by the script can come back as Double, so they are truncated to a long.
        // Any other non-Long type makes the final cast throw ClassCastException.
        if (obj == null) {
        }
		else if (obj instanceof Double) {
			currPlace_date = new Long( ((Double)obj).longValue() );
		}
		else if (obj instanceof Long) {
			currPlace_date = new Long( ((Long)obj).longValue() );
		}
		else {
			currPlace_date = (Long)obj;
		}
		
		String currPlace_id = (String) beaconDataSource.RSiBeacon_sharedAreaReadValue("currPlace_id");
		
		Object objLevel = beaconDataSource.RSiBeacon_sharedAreaReadValue("currPlace_level");
		String currPlace_level = null;
		// The level may be stored as text or as a number, so it is normalized to a String.
		if (objLevel == null) {
		}
		else if (objLevel instanceof String) {
			currPlace_level = (String)objLevel;
		}
		else if (objLevel instanceof Number) {
			currPlace_level = ((Number)objLevel).toString();
		}
		else {
			currPlace_level = objLevel.toString();
		}
		
		if (currPlace_date == null || currPlace_id == null || currPlace_level == null) {
			// Clearing also posts ParkingPlaceUpdate, so reading an incomplete or expired place
			// triggers the event as a side effect.
			setParkingPlace(null);
			return parking;
		}
		
		Date currDate = new Date();
		Date dueDate = new Date(currPlace_date);
		
		// Check due date
		if (currDate.getTime() > dueDate.getTime()) {
			setParkingPlace(null);
			return parking;
		}
		
		parking = new ParkingPlace(currPlace_id, currPlace_level);
		return parking;
	}
	
	static public void activateGeoguidage() {
		RSiBeaconV2DatasourceDefault beaconDataSource = RSiBeaconV2DatasourceDefault.getInstance();
		try {
			// Turns on the script's geoguidance flag. A write failure is only logged.
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("processAFAPARKGeoguidage", new Integer(1));
		} catch (Exception e) {
			Timber.w("Error processAFAPARKGeoguidage", e);
		}
	}
	
	static public void unactivateGeoguidage() {
		RSiBeaconV2DatasourceDefault beaconDataSource = RSiBeaconV2DatasourceDefault.getInstance();
		try {
			// Resets the flag to the same 0 that start writes.
			beaconDataSource.RSiBeacon_sharedAreaWriteValue("processAFAPARKGeoguidage", new Integer(0));
		} catch (Exception e) {
			Timber.w("Error processAFAPARKGeoguidage", e);
		}
	}
}
