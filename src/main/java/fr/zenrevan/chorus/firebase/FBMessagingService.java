/*
 * Turns an incoming Firebase Cloud Messaging message into a status-bar notification that reopens
 * MainActivity. Every data-payload entry is copied into the launch intent as a string extra, so
 * the activity can read it. A notification is posted only when the message has a notification
 * part. A data-only message still builds its PendingIntent and takes a request code, but shows
 * nothing. Missing text is filled from the app name, and the light, sound and vibration defaults
 * are applied.
 */
package fr.zenrevan.chorus.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.ibeacon.platform.utils.Logger;

public class FBMessagingService extends FirebaseMessagingService {
    private static final String TAG = FBMessagingService.class.getName();
    private static final Logger logger = Logger.getInstance();

    /**
     * Incremented per notification so each PendingIntent gets its own request code: with a shared
     * code, a later message would get an earlier one's PendingIntent and its deep link. Static,
     * since each message may come to a new instance of the service.
     */
    private static int pushId = 0;

    /*
     * Send generic notification with Data payload received
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared and this
        // intent is delivered to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            for (String key : remoteMessage.getData().keySet()) {
                intent.putExtra(key, remoteMessage.getData().get(key));
            }
        }
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. The post-increment gives this
        // message the current pushId, then advances it for the next one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pushId++, intent,
                PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Fallback rules: a blank body makes the app name the text. A blank title becomes the app
        // name when there is a body, else "". For example, title null and body "Sale" gives title
        // app name and text "Sale"; title null and body "" gives title "" and text app name.
        if (remoteMessage.getNotification() != null) {
            String body = null;
            String title = this.getString(R.string.app_name);
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // body stays null on this branch, and that is what the title check below uses to tell
            // whether real text was present.
            if (remoteMessage.getNotification().getBody() == null || remoteMessage.getNotification().getBody().equalsIgnoreCase("")) {
                notificationBuilder.setContentText(title);
            } else {
                notificationBuilder.setContentText(remoteMessage.getNotification().getBody());
                body = remoteMessage.getNotification().getBody();
            }
            if (remoteMessage.getNotification().getTitle() == null || remoteMessage.getNotification().getTitle().equalsIgnoreCase("")) {
                if (body == null || body.equalsIgnoreCase("")) {
                    notificationBuilder.setContentTitle("");
                } else {
                    notificationBuilder.setContentTitle(title);
                }
            } else {
                notificationBuilder.setContentTitle(remoteMessage.getNotification().getTitle());
            }
            notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The ID is the constant 0, so each new notification replaces the one already shown
            // instead of stacking beside it.
            notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
        }
    }
}
