package fr.zenrevan.chorus.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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

        // FCM's part: the message as it delivers it (notification part and data payload)
        Bundle fcm = new Bundle();
        fcm.putString("gcm.n.e", "1");
        fcm.putString("gcm.n.title", "Maison Lin");
        fcm.putString("gcm.n.body", "Nouvelle collection");
        fcm.putString("deeplink", "{\"url\":\"//shop/101\"}");
        FBMessagingService service = Robolectric.buildService(FBMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(fcm));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        assertEquals("Maison Lin", shadowOf(notification).getContentTitle().toString());
        assertEquals("Nouvelle collection", shadowOf(notification).getContentText().toString());

        // the tap: MainActivity (already the task root) receives the notification's intent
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
        ShopLight shop = opened[0].getParcelableExtra(ShopActivity.SHOP_LIGHT_KEY);
        assertEquals(101, shop.getId());
    }
}
