/*
 * Checks whether the device is within a given distance of a store position using Play Services
 * location, and reports one yes or no to a callback. verifyLocation stores the target and limit
 * and, if fine-location permission is granted, builds or reuses a GoogleApiClient and a
 * high-accuracy request; a connected client leads to onConnected, which checks device settings
 * before requesting updates and arming a timeout. The first location update, the timeout's
 * fallback to the last known location, or a failure path ends in returnResult, which stops
 * updates, disconnects and notifies the listener. Without permission it asks the user instead, and
 * the listener is not called on that path.
 */
package se.melterel.goloyalcore.location;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Constants;

/**
 * Class to handle location services. It is used to verify that the user is
 * within a certain boundary.
 */
public class LocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    public static final String TAG = LocationHandler.class.getSimpleName();

    /**
     * The desired interval for location updates. Inexact. Updates may be more or less frequent.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * Request code for the settings dialog; the activity's onActivityResult must match it to learn
     * the outcome, since nothing here resumes verification.
     */
    public static final int REQUEST_CHECK_SETTINGS = 137;

    private Activity mActivity;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;

    /**
     * Maximum allowed distance in metres, compared inclusively against Location.distanceTo.
     */
    private float mDistanceMeters;
    private Location mStoreLocation;

    /**
     * Replaced on each verifyLocation call, so only the most recent caller is notified.
     */
    private LocationCallback mListener;
    /**
     * Holds the pending timeout; stop() clears it so a timeout cannot fire after a result was
     * already reported.
     */
    private Handler mTimer;

    /**
     * Call back interface for the location verification.
     */
    public interface LocationCallback {
        /**
         * Called on verification completion.
         *
         * @param verified true if the location is verified.
         */
        void onLocationVerificationResult(boolean verified);
    }

    /**
     * Constructor
     * @param activity the activity.
     */
    public LocationHandler(final Activity activity) {
        mActivity = activity;
    }

    /**
     * Method to start location verification.
     *
     * @param storeLatitude
     * @param storeLongitude
     * @param maximumDistance
     * @param listener callback.
     */
    public void verifyLocation(final double storeLatitude, final double storeLongitude, final float maximumDistance, final LocationCallback listener) {
        mDistanceMeters = maximumDistance;
        mListener = listener;

        // Setup store location.
        mStoreLocation = new Location("Store");
        // The provider name on this Location is only a label; distance is computed from these
        // coordinates alone.
        mStoreLocation.setLatitude(storeLatitude);
        mStoreLocation.setLongitude(storeLongitude);

        // Check permission
        if ( ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            // The client is built once and reused; later calls only replace the request objects.
            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(mActivity.getApplicationContext())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }

            // Create the LocationRequest object
            mLocationRequest = new LocationRequest();
            // Interval and fastest interval use the same configured value, so updates arrive at
            // about that rate.
            mLocationRequest.setInterval(GoLoyalCore.getInstance().getProperties().getGpsUpdateInterval());
            mLocationRequest.setFastestInterval(GoLoyalCore.getInstance().getProperties().getGpsUpdateInterval());
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Wraps the request so startLocationUpdates can ask whether the device settings can
            // satisfy it.
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            mLocationSettingsRequest = builder.build();

            // onConnected will not fire again on an already connected client, so it is called
            // directly; the null bundle is ignored there.
            if (!mGoogleApiClient.isConnected() ) {
                mGoogleApiClient.connect();
            } else {
                onConnected(null);
            }
        } else {
            requestPermission();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "onConnected");
        startLocationUpdates();
    }

    /**
     * Request GPS location update
     */
    protected void startLocationUpdates() {
        // The settings check is asynchronous; only the SUCCESS branch starts updates and the
        // timer.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, mLocationSettingsRequest);
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i(TAG, "All location settings are satisfied.");
                        // requestLocationUpdates requires the permission, so it is checked again
                        // at the moment updates start.
                        if ( ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                            Log.d(TAG, "Starting location update request");
                            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, LocationHandler.this);
                            // Cancels any timeout left from an earlier run so only one is pending.
                            if ( null != mTimer ) {
                                mTimer.removeCallbacksAndMessages(null);
                            }
                            mTimer = new Handler();
                            // If no fix arrives within getGpsTimeout milliseconds, handleTimout
                            // falls back to the last known location.
                            mTimer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    handleTimout();
                                }
                            }, GoLoyalCore.getInstance().getProperties().getGpsTimeout());
                        } else {
                            requestPermission();
                        }
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i(TAG, "LocationHandler settings are not satisfied. Attempting to upgrade location settings ");
                        // No result is reported on this path; the user's choice goes to the
                        // activity with REQUEST_CHECK_SETTINGS.
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i(TAG, "PendingIntent unable to execute request.");
                        }
                        break;
                    // Settings cannot be fixed in the app, so the user is told and verification
                    // fails; status codes not listed in this switch report nothing.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.e(TAG, "LocationHandler settings are inadequate, and cannot be fixed here. Fix in Settings.");
                        Toast.makeText(mActivity, "LocationHandler settings are inadequate, and cannot be fixed here. Fix in Settings.", Toast.LENGTH_LONG).show();
                        returnResult(false);
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location found: " + location.getLongitude() + " " + location.getLatitude());
        // returnResult stops further updates, so the first fix received decides the result.
        checkDistance(location);
    }

    /**
     * Verify that location is within provided boundary.
     * @param location the provided location.
     */
    private void checkDistance(Location location) {
        Log.d(TAG, "Checking distance");
        // A null location reports nothing, leaving any pending timeout to decide.
        if ( null != location ) {
            float distance = mStoreLocation.distanceTo(location);
            Log.d(TAG, "checkDistance: " + distance);
            // For example, with a 100 m limit a fix 100 m away passes and one 120 m away fails.
            returnResult((distance <= mDistanceMeters));
        }
    }

    /**
     * Stop location updates and return the verification result.
     * @param verified
     */
    private void returnResult(boolean verified) {
        // Stopping before notifying means a listener that calls verifyLocation again gets a fresh
        // connection instead of having it torn down afterwards.
        stop();

        // Notify callback.
        if ( null != mListener ) {
            mListener.onLocationVerificationResult(verified);
        }
    }

    /**
     * Method to stop requesting location updates.
     */
    public void stop() {
        Log.d(TAG, "stopLocationUpdates");
        if ( null != mTimer ) {
            mTimer.removeCallbacksAndMessages(null);
        }

        // Updates are removed only while connected; disconnecting means the next verifyLocation
        // reconnects and goes through onConnected again.
        if ( null != mGoogleApiClient && mGoogleApiClient.isConnected() ) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Called if location verification takes too long.
     */
    private void handleTimout() {
        Log.d(TAG, "GPS location search timed out");
        if ( ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            // The last known location may be null when no fix is cached, in which case
            // verification fails.
            Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Try to use last known location
            if ( null != l ) {
                Log.d(TAG, "handleTimout: found last known location, checking that...");
                checkDistance(l);
            } else {
                returnResult(false);
            }
        } else  {
            returnResult(false);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended");
        // A suspended connection ends verification as failed rather than waiting for reconnection.
        returnResult(false);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
        // Connection failure also reports false, so the listener still gets exactly this one
        // answer.
        returnResult(false);
    }

    /**
     * Request permission from user.
     */
    private void requestPermission() {
        // When no rationale should be shown yet the app has asked before, the system dialog will
        // not appear again, so the progress dialog is hidden and a message naming the app is
        // shown; the cast requires mActivity to be a BaseActivity.
        if ( !ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_FINE_LOCATION ) && Preferences.getPermissionLocationAsked() ) {
            final ErrorHandler eh = new ErrorHandler(mActivity);
            ((BaseActivity) mActivity).displayProgressDialog(false);
            eh.handle(mActivity.getString(R.string.goloyal_permission_gps_message, mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager())));
        } else {
            // The answer arrives in the activity's onRequestPermissionsResult under
            // PERMISSIONS_REQUEST_FINE_LOCATION; this class does not restart verification itself.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.PERMISSIONS_REQUEST_FINE_LOCATION);
        }
    }
}
