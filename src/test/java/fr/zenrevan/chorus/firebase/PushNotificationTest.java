package fr.zenrevan.chorus.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.model.light.ShopLight;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Push: a message from Firebase Cloud Messaging becomes a notification whose tap opens the linked screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class PushNotificationTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall");

    @Test
    public void aMessageWithADeepLinkNotifiesAndItsTapOpensTheLinkedShop() throws Exception {
        ActivityController<MainActivity> main = HostApp.startAtHome();
        assertNotNull(main);

        Notification notification = receive("Maison Lin", "Nouvelle collection", "//shop/101");
        assertEquals("Maison Lin", shadowOf(notification).getContentTitle().toString());
        assertEquals("Nouvelle collection", shadowOf(notification).getContentText().toString());
        // a second message before the first is tapped: each notification opens its own shop
        Notification second = receive("Atelier Rouge", "Soldes", "//shop/102");
        assertEquals(102, tap(main, second).getId());
        assertEquals(101, tap(main, notification).getId());
    }

    /** FCM's part: the message as it delivers it (notification part and data payload) to a new service; the notification shown. */
    private static Notification receive(String title, String body, String url) {
        Bundle fcm = new Bundle();
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", title);
        fcm.putString("gcm.n.body", body);
        fcm.putString("deeplink", "{\"url\":\"" + url + "\"}");
        FBMessagingService service = Robolectric.buildService(FBMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(fcm));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        // a device shows it: Android 8 and later drop a notification without a channel from an app
        // that targets 26 or more, and Android 12 refuses a PendingIntent without mutability
        // flags from one that targets 31 or more
        int target = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        assertTrue(notification.getChannelId() != null || target < Build.VERSION_CODES.O);
        assertTrue((shadowOf(notification.contentIntent).getFlags()
                & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) != 0 || target < Build.VERSION_CODES.S);
        return notification;
    }

    /** The tap: MainActivity (already the task root) receives the notification's intent; the shop it opens. */
    private static ShopLight tap(ActivityController<MainActivity> main, Notification notification) throws Exception {
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        main.newIntent(tap);
        Intent[] opened = new Intent[1];
        HostApp.idleUntil(() -> {
            for (Intent i = shadowOf(main.get()).getNextStartedActivity(); i != null && opened[0] == null;
                    i = shadowOf(main.get()).getNextStartedActivity()) {
                opened[0] = ShopActivity.class.getName().equals(i.getComponent().getClassName()) ? i : null;
            }
            return opened[0] != null;
        });
        assertNotNull(opened[0]);
        return opened[0].getParcelableExtra(ShopActivity.SHOP_LIGHT_KEY);
    }
}
