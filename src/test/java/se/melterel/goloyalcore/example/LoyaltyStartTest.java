/*
 * Checks how the example host starts. A launch without the skip extra and with no tutorial shown
 * finishes and hands over to the tutorial. Deep links in the launch intent choose the opening
 * screen, and a device token reaches Preferences once a user is logged in. The last test drives
 * the QR scanner activity on its own and answers its camera request through Robolectric's result
 * shadow. Each test begins from LoyaltyHost.reset, and each next activity is followed through the
 * intents the previous one queued.
 */
package se.melterel.goloyalcore.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import se.melterel.goloyalcore.BaseMainActivity;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.offers.OfferDetailFragment;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.qr.Qr;
import se.melterel.goloyalcore.qr.QrScannerActivity;
import se.melterel.goloyalcore.qr.QrScannerCameraActivity;
import se.melterel.goloyalcore.store.StoresFragment;
import se.melterel.goloyalcore.tutorial.TutorialActivity;
import se.melterel.goloyalcore.utils.Preferences;

/** The example host's start: tutorial, deep links, device token; and the classic QR scanner. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoyaltyStartTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("loyalty", "files");

    @Before
    public void setUp() throws Exception {
        LoyaltyHost.reset();
    }

    @Test
    public void firstStartShowsTheTutorialThenTheMainScreen() throws Exception {
        // Built without LoyaltyHost.start, so the tutorial check runs; with no tutorial shown yet,
        // the activity finishes at once.
        ExampleMainActivity first = Robolectric.buildActivity(ExampleMainActivity.class).setup().get();
        assertTrue(first.isFinishing());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class,
                LoyaltyHost.next(first, TutorialActivity.class)).setup().get();
        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
        // The OK button is looked up through the pager because it sits on a tutorial page.
        pager.findViewById(R.id.tutorial_ok_button).performClick();

        // Pressing OK records the tutorial as shown and starts the main screen with the skip
        // extra.
        assertTrue(Preferences.getTutorialShown());
        Intent main = LoyaltyHost.next(tutorial, ExampleMainActivity.class);
        assertTrue(main.getBooleanExtra(BaseMainActivity.ARG_SKIP_TUTORIAL_CHECK, false));
        // A new launch without extras now stays open because the preference is set.
        ExampleMainActivity activity = Robolectric.buildActivity(ExampleMainActivity.class).setup().get();
        assertFalse(activity.isFinishing());

        // The toolbar's tutorial button opens it again, to be closed with back.
        LoyaltyHost.await(activity, OffersFragment.class);
        activity.findViewById(R.id.toolbar_tutorial_button).performClick();
        Intent again = LoyaltyHost.next(activity, TutorialActivity.class);
        assertTrue(again.getBooleanExtra(TutorialActivity.ARG_CANCEL_BACK_BUTTON, false));
    }

    @Test
    public void deepLinksOpenTheirScreens() throws Exception {
        // The stores link arrives as VIEW data. The offer link below comes as a "deeplink" extra
        // naming offer 10.
        ExampleMainActivity stores = LoyaltyHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dlkp2://stores")));
        LoyaltyHost.await(stores, StoresFragment.class);

        ExampleMainActivity offer = LoyaltyHost.start(new Intent().putExtra("deeplink", "offer:10"));
        OfferDetailFragment detail = LoyaltyHost.await(offer, OfferDetailFragment.class);
        assertTrue(HostApp.idleUntil(() -> "Free croissant".equals(
                ((TextView) detail.getView().findViewById(R.id.offer_detail_title)).getText().toString())));

        ExampleMainActivity login = LoyaltyHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("dlkp2://login")));
        // The login link leaves the host for the library's login activity.
        assertTrue(LoyaltyHost.next(login, LoginActivity.class) != null);
    }

    @Test
    public void deviceTokenIsRegisteredOnceLoggedIn() throws Exception {
        LoyaltyHost.start();
        GoLoyalCore.getInstance().setDeviceToken("token-1");
        // A condition that never holds makes idleUntil run pending work for its whole wait, so a
        // late registration would still have shown up.
        HostApp.idleUntil(() -> false);
        // With no session, the token isn't saved and the preference reads as empty.
        assertEquals("", Preferences.getDeviceToken());

        LoyaltyHost.logIn();
        GoLoyalCore.getInstance().setSessionId("");
        // A fresh start after logIn; the token set now is expected in Preferences.
        LoyaltyHost.start();
        GoLoyalCore.getInstance().setDeviceToken("token-1");
        assertTrue(HostApp.idleUntil(() -> "token-1".equals(Preferences.getDeviceToken())));
    }

    @Test
    public void qrScannerReturnsTheScannedStoreCode() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScannerActivity scanner = scan("1-4711");
        ShadowActivity result = shadowOf(scanner);
        // The scanner finishes by itself after a valid code, and its result carries a looked-up
        // store, so the finish is polled.
        assertTrue(HostApp.idleUntil(scanner::isFinishing));
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        Qr qr = (Qr) result.getResultIntent().getSerializableExtra(QrScannerActivity.EXTRA_QR_CODE);
        // "1-4711" yields store 1 and code "4711", and store 1 is Café Lumière.
        assertEquals(1, qr.getStoreId());
        assertEquals("4711", qr.getCode());
        assertEquals("Café Lumière", qr.getStore().getName());

        QrScannerActivity wrong = scan("not a receipt");
        // Text that doesn't fit the expected form is refused with RESULT_CANCELED and the
        // regex-failure message.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
        assertEquals(wrong.getString(R.string.goloyal_qr_scan_regex_fail),
                shadowOf(wrong).getResultIntent().getStringExtra(QrScannerActivity.EXTRA_MESSAGE));
    }

    /**
     * Builds a scanner with a prompt, presses scan and answers the camera activity's request with
     * the given text. It returns the scanner so the caller can check the result it set.
     */
    private static QrScannerActivity scan(String code) throws Exception {
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QrScannerActivity.class)
                        .putExtra(QrScannerActivity.ARG_TEXT, "Scan the receipt")).setup().get();
        assertEquals("Scan the receipt", ((TextView) scanner.findViewById(R.id.qr_scan_text)).getText().toString());
        assertTrue(HostApp.idleUntil(() -> scanner.findViewById(R.id.qr_scan_button).isEnabled()));
        scanner.findViewById(R.id.qr_scan_button).performClick();
        Intent camera = shadowOf(scanner).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The text goes back under "RESULT_QR_STRING", which is the key the scanner's result
        // handling reads, as the assertions above rely on.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("RESULT_QR_STRING", code));
        return scanner;
    }
}
