/*
 * Turns a scanned code string into a store id and code, loads that store from the web API, and,
 * when the store requires a location check, confirms the device is near the store before returning
 * the code to the calling activity. parseQr and loadStore start the flow, and validatePosition
 * then checks GPS hardware, GPS enabled, location permission and Bluetooth in that order. It asks
 * the user to fix the first missing item and is called again from the permission and activity
 * result callbacks. A beacon scan races a timeout: the first store beacon found within range
 * returns the code, otherwise the GPS distance check decides. Subclasses supply
 * launchBarcodeScanner and must set mQr before calling loadStore.
 */
package se.melterel.goloyalcore.qr;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.beacons.BeaconEvent;
import se.melterel.goloyalcore.beacons.BeaconUtils;
import se.melterel.goloyalcore.location.LocationHandler;
import se.melterel.goloyalcore.models.BeaconInfo;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Constants;

/**
 * Receives the GPS distance result through LocationHandler.LocationCallback and the beacon service
 * connection through BeaconConsumer; both end in returnQrCode or an error.
 */
public abstract class BaseQrScannerActivity extends BaseActivity implements LocationHandler.LocationCallback, BeaconConsumer {

    private static final String TAG = BaseQrScannerActivity.class.getSimpleName();

    /**
     * Intent extra naming the beacon event type to send when a store beacon is matched; when
     * extras exist but this key is absent, SPEND is used.
     */
    public static final String ARG_BEACON_EVENT_TYPE = "ARG_BEACON_EVENT_TYPE";

    /**
     * Result extras: EXTRA_QR_CODE carries the Qr on RESULT_OK, EXTRA_MESSAGE carries the error
     * text on RESULT_CANCELED.
     */
    public static final String EXTRA_QR_CODE = "qr_extra";
    public static final String EXTRA_MESSAGE = "message_extra";

    /**
     * Request codes 20, 18 and 19 must stay distinct, because onRequestPermissionsResult and
     * onActivityResult choose their branch by these values alone.
     */
    public static final int PERMISSIONS_REQUEST_CAMERA = 20;

    /**
     * Kept separate from Constants.PERMISSIONS_REQUEST_FINE_LOCATION so that a grant from the
     * beacon path reruns validatePosition, which can still go on to the Bluetooth checks, instead
     * of jumping straight to the GPS check.
     */
    private static final int BEACON_PERMISSIONS_REQUEST_FINE_LOCATION = 18;
    public static final int ENABLE_BT_RESULT = 19;

    private LocationHandler mLocationHandler;
    /**
     * Set by the subclass from parseQr; loadStore attaches the fetched Store to it, and
     * returnQrCode sends it back as the result.
     */
    public Qr mQr;

    private String mBeaconEventType;

    private BeaconManager mBeaconManager;
    private Region mRegion;

    /**
     * True once a matching beacon has been handled; it lets only the first match, or else the
     * timeout, act on a scan.
     */
    private boolean mBeaconFound;

    /**
     * Beacons registered for the store; null until loadStoreBeacons succeeds with a non-empty
     * list, and the ranging notifier ignores results while it is null.
     */
    private List<BeaconInfo> mStoreBeacons;

    /**
     * Set when beacons are disabled or the store has none, so validatePosition goes straight to
     * the GPS check after the permission checks.
     */
    private boolean mSkipBeacons = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mBeaconEventType = extras.getString(ARG_BEACON_EVENT_TYPE);
            if (mBeaconEventType == null) {
                mBeaconEventType = BeaconEvent.SPEND;
            }
        }

        // Stop any previous location handler and create a new one
        if (mLocationHandler != null) {
            mLocationHandler.stop();
        }
        mLocationHandler = new LocationHandler(this);

        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        // Registers a parser built from the layout string in the app properties, so ranged beacons
        // of that format can be decoded.
        mBeaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(mGoLoyalCore.getProperties().getBeaconLayout()));
        // Binding is asynchronous; the library later calls onBeaconServiceConnect, which installs
        // the range notifier.
        mBeaconManager.bind(this);

        // mErrorHandler is declared in BaseActivity; every error and abort path in this class
        // reports through it.
        mErrorHandler = new ErrorHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBeaconManager != null) {
            // Drops the range notifier, which refers to this activity, before unbinding.
            if (mBeaconManager.getRangingNotifiers() != null && mBeaconManager.getRangingNotifiers().size() > 0) {
                mBeaconManager.removeAllRangeNotifiers();
            }
            mBeaconManager.unbind(this);
            // With the manager nulled, a timeout that fires after destruction finds it null, and
            // stopBeaconScan then returns early.
            mBeaconManager = null;
        }
        if (mLocationHandler != null) {
            mLocationHandler.stop();
            mLocationHandler = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mLocationHandler != null) {
            mLocationHandler.stop();
            // Stopping location updates also ends any GPS check in progress, so the progress
            // dialog is hidden with it.
            displayProgressDialog(false);
        }
    }

    public Qr parseQr(String qrString) {
        // Check that the Qr fits the correct pattern before handling it
        if (qrString.matches("^[0-9]+-[0-9]+$")) {

            String[] parts = qrString.split("-");
            int storeId = Integer.parseInt(parts[0]);
            String code = parts[1];

            return new Qr(storeId, code);
        } else {
            // On a mismatch the activity is already finishing with RESULT_CANCELED, and null is
            // returned, so callers must check for null before using the result.
            returnError(getString(R.string.goloyal_qr_scan_regex_fail));
        }

        return null;
    }

    public void loadStore() {
        // Requires mQr to be set. The result picks one of three paths: return the code at once,
        // check beacons, or check by GPS only.
        mGoLoyalCore.getWebApi().getStoreById(mQr.getStoreId(), new ResponseCallback<Store>() {
            @Override
            public void onSuccess(Store data) {
                mQr.setStore(data);
                if (data.getVerifyLocation()) {
                    if (mGoLoyalCore.getProperties().isBeaconsEnabled()) {
                        loadStoreBeacons();
                    } else {
                        // Must be set before validatePosition, which reads it to skip the
                        // Bluetooth and beacon steps.
                        mSkipBeacons = true;
                        validatePosition();
                    }
                } else {
                    returnQrCode();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A failed fetch leaves the activity open with the error shown, so the user can
                // scan again.
                displayProgressDialog(false);
                mErrorHandler.handle(errorCode, errorMessage);
            }
        });
    }

    public void validatePositionByGps() {
        Log.d(TAG, "validatePositionByGps");
        // Make sure the qr and locationhandler exists
        if (mQr == null || mLocationHandler == null) {
            return;
        }

        final Store store = mQr.getStore();
        // The allowed radius comes from the app properties, and the answer arrives in
        // onLocationVerificationResult. onActivityResult also reruns this method when a
        // LocationHandler.REQUEST_CHECK_SETTINGS result comes back OK.
        mLocationHandler.verifyLocation(store.getLat(), store.getLng(),
                mGoLoyalCore.getProperties().getStoreDistanceMeters(), this);
    }

    protected void returnError(String errorMessage) {
        displayProgressDialog(false);
        Intent intent = new Intent();
        intent.putExtra(EXTRA_MESSAGE, errorMessage);
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    protected void returnQrCode() {
        displayProgressDialog(false);
        // Return the qr code and close the activity
        Bundle bundle = new Bundle();
        // mQr goes in as a Serializable, with the store that loadStore attached to it.
        bundle.putSerializable(EXTRA_QR_CODE, mQr);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Called by subclasses to start scanning, and again by onRequestPermissionsResult once the
     * camera permission is granted.
     */
    public abstract void launchBarcodeScanner();

    /**
     * Callback for locationhandler
     *
     * @param withinRange
     */
    @Override
    public void onLocationVerificationResult(boolean withinRange) {
        Log.d(TAG, "withinStoreRange: " + withinRange);
        if (withinRange) {
            returnQrCode();
        } else {
            returnError(getString(R.string.goloyal_qr_scan_position_fail));
        }
    }

    public boolean haveCameraPermission() {
        // Check for permission to use the camera
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED);
    }

    protected void requestCameraPermission() {
        // The rationale check returns false both before the first request and after "never ask
        // again", and the stored flag tells these apart. First time: false and not asked, so
        // request. After a denial: true, so request. After "never ask again": false and asked, so
        // show the error instead.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) && Preferences.getPermissionCameraAsked()) {
            displayProgressDialog(false);
            mErrorHandler.handle(
                    getString(R.string.goloyal_permission_camera_message, this.getApplicationInfo().loadLabel(this.getPackageManager())));
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The code handles only its own request codes and does not pass others to super. A
        // subclass handles its own codes first and forwards the rest here.
        if (requestCode == LocationHandler.REQUEST_CHECK_SETTINGS) {

            if (resultCode == RESULT_OK) {
                validatePositionByGps();
            } else if (resultCode == RESULT_CANCELED) {
                abortLocationVerification();
            }
        } else if (requestCode == ENABLE_BT_RESULT) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Bluetooth now enabled");

                // Back in validatePosition, the Bluetooth check now passes and the beacon scan
                // starts.
                validatePosition();

            } else if (resultCode == RESULT_CANCELED) {
                abortLocationVerification();
                Log.d(TAG, "Bluetooth not enabled");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty array is checked first, so grantResults[0] is safe in every case below.
        if (grantResults.length == 0) {
            // Empty results mean the request was cancelled
            return;
        }

        switch (requestCode) {
            case Constants.PERMISSIONS_REQUEST_FINE_LOCATION:
                // Got permission to use gps
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    abortLocationVerification();
                } else {
                    // Found permission, launch locationhandler
                    validatePositionByGps();
                }
                // The flag is recorded whatever the outcome, so requestLocationPermission can
                // later detect the "never ask again" state.
                Preferences.setPermissionLocationAsked(true);
                break;

            case BEACON_PERMISSIONS_REQUEST_FINE_LOCATION:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    abortLocationVerification();
                } else {
                    // Reruns the full chain, which now passes the permission check and continues
                    // to Bluetooth or GPS.
                    validatePosition();
                }
                Preferences.setPermissionLocationAsked(true);
                break;

            case PERMISSIONS_REQUEST_CAMERA:
                // A denial goes through the same abort path as the location checks and shows the
                // lacking-permission message.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Camera permission denied
                    abortLocationVerification();
                } else {
                    // Camera permission granted, call method again
                    launchBarcodeScanner();
                }
                // Remember that the camera permission has been asked for
                Preferences.setPermissionCameraAsked(true);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
    }

    private void loadStoreBeacons() {
        mGoLoyalCore.getWebApi().getStoreBeacons(mQr.getStoreId(), new ResponseCallback<List<BeaconInfo>>() {
            @Override
            public void onSuccess(List<BeaconInfo> data) {
                // An empty list falls back to GPS with mSkipBeacons set. A non-empty list is
                // stored before validatePosition so that the range notifier can match against it.
                if (data.size() != 0) {
                    mStoreBeacons = data;
                    validatePosition();
                } else {
                    // This store has no beacons, do gps check
                    Log.d(TAG, "Store has no beacons, running gps check");
                    mSkipBeacons = true;
                    validatePosition();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                displayProgressDialog(false);
                mErrorHandler.handle(errorCode, errorMessage);
            }
        });
    }

    private void validatePosition() {
        // Every fix request ends this call. The permission and Bluetooth results call
        // validatePosition again, while the GPS dialog only aborts without an error.
        if (BeaconUtils.phoneHasGps(this)) {
            if (BeaconUtils.gpsIsEnabled(this)) {
                if (BeaconUtils.haveLocationPermission(this)) {
                    if (mSkipBeacons) {
                        Log.d(TAG, "Skip beacons, running GPS check...");
                        validatePositionByGps();
                    } else {
                        // Run through all the hoops to find beacons
                        if (BeaconUtils.phoneHasBluetooth()) {
                            if (BeaconUtils.bluetoothIsEnabled()) {
                                // Run beacon scan
                                Log.d(TAG, "We have everything we need, running scan...");
                                startBeaconScan();
                            } else {
                                // Request enable bluetooth
                                Log.d(TAG, "Requesting enable Bluetooth...");
                                requestEnableBluetooth();
                            }
                        } else {
                            // Phone doesn't have bluetooth, fallback to gps check
                            Log.d(TAG, "Phone doesn't have bluetooth, running GPS check...");
                            validatePositionByGps();
                        }
                    }
                } else {
                    // Request location permission
                    Log.d(TAG, "Requesting location permission...");
                    requestLocationPermission();
                }
            } else {
                // Request enable GPS
                Log.d(TAG, "Requesting enable GPS...");
                requestEnableGps();
            }
        } else {
            // Phone has no gps, abort everything
            Log.d(TAG, "Phone doesn't support GPS, abort everything");
            mErrorHandler.handle(getString(R.string.goloyal_permission_no_gps));
        }
    }

    private void requestEnableGps() {
        // Alert user to enable gps
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setTitle(getString(R.string.goloyal_permission_gps_enable_title))
                .setMessage(getString(R.string.goloyal_permission_gps_enable_message,
                        this.getApplicationInfo().loadLabel(this.getPackageManager())))
                .setPositiveButton(getString(R.string.goloyal_permission_gps_enable_enable),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Sends the user to system settings and hides the progress without
                                // an error. Nothing in this class restarts the check when the user
                                // returns, so the code must be scanned again.
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                abortLocationVerification(false);
                            }
                        })
                .setNegativeButton(getString(R.string.goloyal_permission_gps_enable_ignore),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                abortLocationVerification(false);
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Same "never ask again" logic as requestCameraPermission, under the beacon request code so
     * that a grant reruns validatePosition.
     */
    private void requestLocationPermission() {
        // Check for permission to use fine location, if it's "never ask again"
        if (!ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.ACCESS_FINE_LOCATION) && Preferences.getPermissionLocationAsked()) {
            displayProgressDialog(false);
            mErrorHandler.handle(
                    getString(R.string.goloyal_permission_gps_message, this.getApplicationInfo().loadLabel(this.getPackageManager())));
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    BEACON_PERMISSIONS_REQUEST_FINE_LOCATION);

        }
    }

    public void abortLocationVerification() {
        abortLocationVerification(true);
    }

    /**
     * Only the GPS-enable dialog passes false; every other caller shows the lacking-permission
     * message.
     */
    public void abortLocationVerification(boolean showError) {
        displayProgressDialog(false);
        if (showError) {
            mErrorHandler.handle(
                    getString(R.string.goloyal_permission_lacking_message, this.getApplicationInfo().loadLabel(this.getPackageManager())));
        }
    }

    private void requestEnableBluetooth() {
        // The user's answer comes back in onActivityResult under ENABLE_BT_RESULT.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BT_RESULT);
    }

    private void startBeaconScan() {
        // The region is named after the store id (store 12 gives "12"), and its null identifiers
        // match any beacon. Filtering against mStoreBeacons happens in the range notifier.
        mRegion = new Region(Integer.toString(mQr.getStoreId()), null, null, null);
        // Reset so that a match from an earlier scan cannot block this one.
        mBeaconFound = false;

        // Run timeout handler
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onBeaconTimeout();
            }
        }, mGoLoyalCore.getProperties().getBeaconScanTimeout());

        // Start scanning
        if (mBeaconManager == null) {
            // For some reason the beaconmanager isn't here, skip scanning and validate by gps
            validatePositionByGps();
            return;
        }
        try {
            // If ranging cannot start, the code falls back to the GPS check.
            mBeaconManager.startRangingBeaconsInRegion(mRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
            validatePositionByGps();
        }
    }

    private void stopBeaconScan() {
        // The manager is gone after onDestroy or if it was never available
        if (mBeaconManager == null) {
            return;
        }
        try {
            // Uses the same mRegion object that startBeaconScan began ranging with.
            mBeaconManager.stopRangingBeaconsInRegion(mRegion);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void onBeaconTimeout() {
        // Don't do anything if we have found a local beacon already
        if (mBeaconFound) {
            return;
        }
        stopBeaconScan();

        // Send gone event to all the beacons
        for (BeaconInfo beacon : mStoreBeacons) {
            BeaconUtils.sendBeaconEvent(beacon, BeaconEvent.GONE);
        }

        // If we don't find a beacon, do gps check
        validatePositionByGps();
    }

    private void onBeaconFound(BeaconInfo beacon) {
        // Don't do anything if we have found a local beacon already
        if (mBeaconFound) {
            return;
        }

        // Set before anything else, because one ranging batch can post several matches; the
        // runnables that follow see the flag on the UI thread and return early.
        mBeaconFound = true;
        stopBeaconScan();

        // Send beacon event
        BeaconUtils.sendBeaconEvent(beacon, mBeaconEventType);

        returnQrCode();
    }

    @Override
    public void onBeaconServiceConnect() {
        // Clears notifiers first so that a repeated service connection does not stack a second
        // notifier.
        if (mBeaconManager.getRangingNotifiers().size() > 0) {
            mBeaconManager.removeAllRangeNotifiers();
        }

        mBeaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Results are ignored until loadStoreBeacons has filled mStoreBeacons.
                if (mStoreBeacons == null || beacons == null) {
                    Log.d(TAG, "didRangeBeaconsInRegion: mStoreBeacons or beacons is null, stopping");
                    return;
                }
                Log.d(TAG, "Searching for beacons...");
                for (Beacon beacon : beacons) {
                    Log.d(TAG, " Beacon found: " + beacon.getId1() + " : " + beacon.getId2() + " : " + beacon.getId3());
                    for (BeaconInfo storeBeacon : mStoreBeacons) {
                        if (BeaconUtils.isMatching(beacon, storeBeacon)) {
                            Log.d(TAG, " Beacon matches store. Found at distance: " + beacon.getDistance());
                            // getDistance is the library's estimate in meters. With a limit of
                            // 2.0, a beacon at 1.4 validates, while one at 3.1 is logged as a
                            // match but ignored.
                            if (beacon.getDistance() < mGoLoyalCore.getProperties().getBeaconProximityLimit()) {
                                Log.d(TAG, "  Beacon is within range threshold! Validated.");
                                // Beacon found and is within range threshold. Ranging reports on a
                                // background thread; the find is handled on the UI thread, as the timeout.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        onBeaconFound(storeBeacon);
                                    }
                                });
                            }
                        }
                    }
                }
            }

        });
    }

}
