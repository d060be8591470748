/*
 * Extends the platform beacon manager so that each beacon event broadcast locally by the beacon
 * service is handed to a JavaScript program held in the shared area and run under Rhino. The
 * constructor sets scan timings, creates the shared area and registers a local receiver. The
 * receiver calls processIntent, which reads the event fields from the intent and passes them to
 * the script runner. The runner builds a scope holding the event data, shared-area data, user
 * settings and the Java bridge methods, then executes the script. The datasource and shared area
 * are static, so all instances and the bridges created here share them; showNotification is how
 * those bridges post to the status bar.
 */
package fr.zenrevan.chorus.services;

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
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.ibeacon.platform.extension.RSiBeaconHTTPManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconManagerDatasource;
import fr.zenrevan.ibeacon.platform.interfaces.IRSiBeaconSharedArea;
import fr.zenrevan.ibeacon.platform.javascript.JavascriptHelper;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_forward;
import fr.zenrevan.ibeacon.platform.javascript.methods.JSMethod_xxx;
import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;

import java.util.ArrayList;

import org.mozilla.javascript.ScriptableObject;

import timber.log.Timber;

public class ChorusiBeaconManager extends RSiBeaconManager {
    private static final String TAG = "ChorusiBeaconManager";
    /**
     * Monitor for the lazy getters below. As a string literal it is interned, so it is the same
     * object as any other "LOCK" literal code may lock on.
     */
    private static final String lock1 = "LOCK";

    /**
     * Used at construction by setActiveScanAfterBackgroundFor and again on every processed event
     * by setActiveBackgroundScanCycleFor, so each event restarts the same period.
     */
    private final int ACTIVE_SCAN_AFTER_BACKGROUND_PERIOD = 1800;

    /**
     * Static: built by getManagerDatasource and shared by all instances and the script helpers; it
     * stays null until that getter has run.
     */
    private static RSiBeaconHTTPManagerDatasource datasource = null;
    /**
     * Also static: each constructor call replaces it with a new shared area, and
     * getSharedAreaDatasource creates one only while it is still null.
     */
    private static RSiBeaconKlepierreSharedArea mSharedArea = null;

    /**
     * Incremented for each notification and used as the PendingIntent request code, so every
     * posted notification keeps its own pending intent.
     */
    private int pushId = 0;

    /**
     * Rebuilt on every script run from the shared area's settings plus user data; it is a field so
     * the user callbacks can write into it.
     */
    private JsonObject globalSettings;

    /**
     * Constructor.
     * Initializes the shared area and registers the broadcast receiver for beacon events.
     */
    public ChorusiBeaconManager(Application application) {
        super(application);

        setDelayCache(5 * 60);
        setActiveScanAfterBackgroundFor(ACTIVE_SCAN_AFTER_BACKGROUND_PERIOD);

        // Created eagerly so the shared area exists before the first event arrives; this
        // overwrites the static shared area of any earlier instance.
        mSharedArea = new RSiBeaconKlepierreSharedArea(application);

        // Register broadcastreceiver to manage intent after received
        IntentFilter intentFilter = new IntentFilter();
        // The filter requires both this category and this action, so these events are the only
        // ones the receiver takes.
        intentFilter.addCategory("ibeacon_service_broadcast");
        intentFilter.addAction("iBeaconEvent_KlepierreProcess");

        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent with no categories still matches an IntentFilter that lists
                // categories, so this check drops such intents and keeps only those tagged with
                // the service category.
                if (intent.getCategories() == null || !intent.getCategories().contains("ibeacon_service_broadcast")) // sanity...
                {
                    return;
                }

                // LocalBroadcastManager delivers on the main thread, so the whole script run below
                // also happens on it.
                processIntent(intent);
            }
        }, intentFilter);

    }


    /**
     * Process intent when iBeacon service returned an event.
     *
     * @param intent : Intent from service.
     */
    private void processIntent(Intent intent) {
        Log.i(TAG, "App received an ibeacon event");
        try {
            JsonObject meta = null;
            JsonObject campaignMeta = null;
            JsonObject beaconContext = null;
            String executeStatus = null;
            JsonArray campaigns = null;

            // getAction() is dereferenced directly; a null action raises an exception that the
            // catch below logs, and the event is dropped.
            if (intent.getAction().equals("iBeaconEvent_KlepierreProcess")) {
                // Read fields sent back from server
                meta = JSMethod_forward.getIBeaconForwardMetaFromIntent(intent);
                campaignMeta = JSMethod_forward.getIBeaconCampaignMetaFromIntent(intent);
                beaconContext = JSMethod_forward.getIBeaconContextFromIntent(intent);
                executeStatus = JSMethod_forward.getIBeaconExecuteStatusFromIntent(intent);
                campaigns = JSMethod_forward.getIBeaconMatrixFromIntent(intent);

                // Manage true background scan when notification is received
                setActiveBackgroundScanCycleFor(ACTIVE_SCAN_AFTER_BACKGROUND_PERIOD);
                // Runs the script synchronously; most failures inside the run are caught there, so
                // this try mainly covers reading the intent fields.
                internal_iBeaconEvent_KlepierreProcess(
                        meta,
                        campaignMeta,
                        beaconContext,
                        executeStatus,
                        campaigns);

            } else if (intent.getAction().equals("enterRegion")) {
                // Nothing to do for region entry
            }


        } catch (Exception ex) {
            // A failure drops only this event; the receiver stays registered for later ones.
            Timber.w(ex, "Process event error");

        }

    }

    /**
     * Runs the process script of the shared area with the event data.
     *
     * @param meta           : exposed to the script as meta
     * @param campaignMeta   : exposed to the script as campaign_meta
     * @param beaconContext  : exposed to the script as beacon_context
     * @param executeStatus  : exposed to the script as execute_status
     * @param campaigns      : exposed to the script as beacon_matrix
     * @throws Exception
     */
    private void internal_iBeaconEvent_KlepierreProcess(
            JsonObject meta,
            JsonObject campaignMeta,
            JsonObject beaconContext,
            String executeStatus,
            JsonArray campaigns) throws Exception {
        // Context.enter binds a Rhino context to the current thread, and it must be matched by the
        // Context.exit in the finally block, otherwise the thread keeps the context.
        org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
        // Level -1 makes Rhino interpret the script instead of compiling it to JVM bytecode, which
        // Android cannot load.
        rhinoContext.setOptimizationLevel(-1);
        try {
            // A fresh scope is created per event, so nothing the script defines survives into the
            // next run; persistent state has to go through the shared area.
            ScriptableObject scope = rhinoContext.initStandardObjects();

            // Initialize method
            JavascriptHelper helper = new JavascriptHelper(datasource, mSharedArea);

            // Initialise default method like console.log, atob, btoa, ...
            helper.initDefaultJSContext(rhinoContext, scope);

            // Set specific data to User JS like iBeacon result
            ScriptableObject.putProperty(scope, "meta", JSMethod_xxx.convertToJSObject(rhinoContext, scope, meta));
            ScriptableObject.putProperty(scope, "beacon_context", JSMethod_xxx.convertToJSObject(rhinoContext, scope, beaconContext));
            ScriptableObject.putProperty(scope, "beacon_matrix", JSMethod_xxx.convertToJSObject(rhinoContext, scope, campaigns));
            ScriptableObject.putProperty(scope, "campaign_meta", JSMethod_xxx.convertToJSObject(rhinoContext, scope, campaignMeta));
            // Put as a plain Java string, while the JSON values above go through
            // convertToJSObject.
            ScriptableObject.putProperty(scope, "execute_status", executeStatus);

            // Create specific method for sendNotification
            JSMethod_sendNotification methodSendNotification = new JSMethod_sendNotification(this);
            // Each bridge object is created per run and attached only to this scope, so the script
            // can call it only during this run.
            methodSendNotification.attach(rhinoContext, scope);

            // Create specific method for ga_range and ga_naturalevent
            JSMethod_ga_range methodGAEvent = new JSMethod_ga_range(AnalyticsUtils.getInstance(), mSharedArea, datasource);
            methodGAEvent.attach(rhinoContext, scope);

            // Create specific method for activation of special XXX
            JSMethod_activate_specialXXX methodActivateSpecial = new JSMethod_activate_specialXXX(this, AnalyticsUtils.getInstance(), mSharedArea, datasource);
            methodActivateSpecial.attach(rhinoContext, scope);

            // Create specific method for save to favorite
            JSMethod_add_to_favorite methodSaveToFavorite = new JSMethod_add_to_favorite();
            // Takes no manager reference, because its work only touches stored preferences and the
            // server commit.
            methodSaveToFavorite.attach(rhinoContext, scope);

            // Create specific method for confirm and save to favorite
            JSMethod_add_to_favorite_with_confirm methodSaveToFavoriteConfirm = new JSMethod_add_to_favorite_with_confirm(this);
            methodSaveToFavoriteConfirm.attach(rhinoContext, scope);

            // Retrieve data campaigns from shared area
            JsonArray innerCampaigns = (JsonArray) mSharedArea.getCampaigns();
            // A missing campaign list becomes an empty array, so the script always sees
            // listOfCampaign defined.
            if (innerCampaigns == null) innerCampaigns = new JsonArray();
            ScriptableObject.putProperty(scope,"listOfCampaign",JSMethod_xxx.convertToJSObject(rhinoContext, scope, innerCampaigns));

            // Retrieve global settings
            // Set global setting
            globalSettings = (JsonObject) mSharedArea.getSettings();
            // Same fallback for settings; the user fields below are then added to this object.
            if (globalSettings == null) globalSettings = new JsonObject();

            // Sets connected to 0 when the user lookup fails, and otherwise to 1 plus civility,
            // gender code, names and favourite brand ids; the error handler only logs.
            App.getApplication().getSessionManager().getUser()
                    .doOnError(throwable -> globalSettings.addProperty("connected", 0))
                    .subscribe(user -> {
                        globalSettings.addProperty("connected", 1);
                        // Gender mapping: MALE gives "Mr" and 1, FEMALE gives "Mme" and 2, and any
                        // other value gives an empty civility and 0.
                        if (user.getGender() == User.Gender.MALE) {
                            globalSettings.addProperty("userCivility", "Mr");
                            globalSettings.addProperty("gender", 1);
                        } else if (user.getGender() == User.Gender.FEMALE) {
                            globalSettings.addProperty("userCivility", "Mme");
                            globalSettings.addProperty("gender", 2);
                        } else {
                            globalSettings.addProperty("userCivility", "");
                            globalSettings.addProperty("gender", 0);
                        }
                        globalSettings.addProperty("userName", user.getLastName());
                        globalSettings.addProperty("userFirstName", user.getFirstName());
                        // A null list yields an empty favoriteTags array rather than leaving the
                        // key out.
                        ArrayList<Integer> favoriteArray = SharedPreferencesStorage.getFavoriteShopsAsArrayOfBrandsIds();
                        JsonArray favoriteArrayAsJson = new JsonArray();
                        if (favoriteArray != null) {
                            for (Integer i : favoriteArray) {
                                favoriteArrayAsJson.add(i);
                            }
                        }
                        globalSettings.add("favoriteTags", favoriteArrayAsJson);
                    }, throwable -> Timber.w(throwable, "User unavailable"));

            // Converted after the subscription is set up, so it carries whichever user fields were
            // added by then.
            ScriptableObject.putProperty(scope,"global_setting",JSMethod_xxx.convertToJSObject(rhinoContext, scope, globalSettings));

            // An empty object is used when the shared area holds no special settings.
            JsonObject special = (JsonObject) mSharedArea.getSpecial();
            if (special == null) special = new JsonObject();
            ScriptableObject.putProperty(scope,"special_setting",JSMethod_xxx.convertToJSObject(rhinoContext, scope, special));

            // Execute main script
            String jsCode = mSharedArea.getJs();
            // Nothing runs without a stored script; "process" goes to executeJS together with the
            // scope that holds every value set above.
            if (jsCode != null && helper.executeJS(jsCode, "process", false, scope, rhinoContext)) {
                Timber.d("Process JS execution OK");
            }

        }
        catch(Exception ex) {
            Timber.e(ex, "Internal Error");
        }
        finally {
            org.mozilla.javascript.Context.exit();
        }


    }

    /**
     * Tapping opens MainActivity with the deep link in the extra "deeplink_internal", and
     * CLEAR_TOP brings an existing MainActivity to the top instead of stacking another. The
     * notification id is always 1, so each new notification replaces the previous one, while
     * pushId gives each its own pending intent.
     */
    public void showNotification(String title, String msg, DeepLink deepLink) {
        Log.i(TAG, "Show beacon notification");

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(msg);

        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // deepLink may be null, for example when the confirm bridge has no favourite ids.
        resultIntent.putExtra("deeplink_internal", deepLink);

        // With FLAG_UPDATE_CURRENT, a request code shared between notifications would overwrite
        // the extras of the older pending intent; the incrementing pushId avoids that.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), pushId++, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_ALL);

        NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * @return managerDatasource that contains configuration, API Key set in app side and necessary -App side- methods.
     */
    @Override
    public IRSiBeaconManagerDatasource getManagerDatasource() {
        // Returns the cached static datasource. The first call builds it under lock1 with the
        // version string "1.4", the app key from Config and the two encryption keys.
        if (datasource != null) return datasource;
        synchronized (lock1) {
            datasource = new RSiBeaconHTTPManagerDatasource(getApplicationContext(), "1.4");
            datasource.setAppKey(Config.PARAM_BeaconAppKey);
            datasource.setEncryptionKeyDev("YOUR_DEV_ENCRYPTION_KEY");
            datasource.setEncryptionKeyProd("YOUR_PROD_ENCRYPTION_KEY");

        }
        return datasource;
    }

    /**
     * @return datasource that contains the sharedarea if exist. If not exist it is created.
     */
    @Override
    public IRSiBeaconSharedArea getSharedAreaDatasource() {
        // The constructor has normally set this already; the lock only guards the fallback
        // creation.
        if (mSharedArea != null) return mSharedArea;
        synchronized (lock1) {
            mSharedArea = new RSiBeaconKlepierreSharedArea(getApplicationContext());
        }
        return mSharedArea;
    }


}
