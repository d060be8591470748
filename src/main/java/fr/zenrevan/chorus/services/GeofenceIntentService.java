/*
 * Handles a geofence event by checking whether Bluetooth is usable for beacon scanning and, if it
 * is not, posting a reminder notification that opens MainActivity. SharedPreferencesStorage keeps
 * the time of the last reminder, so at most one is posted per 24 hours; when Bluetooth is already
 * on, nothing happens.
 */
package fr.zenrevan.chorus.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;

import java.util.Date;

import org.altbeacon.beacon.BeaconManager;

import timber.log.Timber;

public class GeofenceIntentService extends IntentService {
    private static final String TAG = "GeofenceIntentService";

    /**
     * No-argument constructor the system needs to instantiate the service; the string names its
     * worker thread.
     */
    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }

    public GeofenceIntentService(String name) {
        super(name);
    }

    /**
     * Called on the IntentService worker thread, one intent at a time; the intent's contents are
     * not read.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Geofence entered !");
        try {
            // checkAvailability returns false when Bluetooth is off and throws when the device
            // lacks Bluetooth LE support; a throw lands in the catch below, so no notification is
            // posted in that case.
            if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
                Timber.d("Bluetooth is not activated, show notif");

                // Verify that notif was not already shown less than 24 hours
                Date lastNotifDate = SharedPreferencesStorage.getLastGeofenceNotifDate();
                // Skips when the last reminder is at most 86,400,000 ms (24 × 3,600,000) old: one
                // posted 23 hours ago blocks this one, while one posted 25 hours ago, or none at
                // all, lets it through.
                if (lastNotifDate != null && lastNotifDate.getTime() >= (new Date()).getTime() - (24 * 3600000L)) {
                    Timber.w("Notif already shown today, abord");
                } else {
                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(this)
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle(getResources().getString(R.string.app_name))
                                    .setContentText(getResources().getString(R.string.geofence_msg));

                    Intent resultIntent = new Intent(this, MainActivity.class);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent for
                    // every reminder.
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mBuilder.setContentIntent(pendingIntent);
                    mBuilder.setAutoCancel(true);
                    mBuilder.setDefaults(Notification.DEFAULT_ALL);

                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // ChorusiBeaconManager.showNotification also uses id 1, so a reminder and a
                    // beacon notification replace each other.
                    mNotificationManager.notify(1, mBuilder.build());

                    // Saved only after notify returns, so a failed post leaves the 24-hour window
                    // open.
                    SharedPreferencesStorage.setLastGeofenceNotifDate();
                }
            } else {
                Timber.d("Bluetooth already activated, do nothing");
            }
        } catch (Exception newEx) {
            Timber.w("BLE not available");
        }
    }
}
