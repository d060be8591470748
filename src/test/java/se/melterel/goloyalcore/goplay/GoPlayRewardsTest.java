/*
 * Robolectric tests of the GoPlay screens that earn and spend rewards, run against the local
 * loyalty server. The scan helper plays the host's part of the QR scanner: it takes the intent
 * GoPlay started for a result, runs QrScannerActivity on a fixed code, can report a ranged beacon,
 * and hands the scanner's result back to GoPlay. Purchases that only need to exist are made
 * straight through the web API, and the server's rewards, history and profile are read back the
 * same way to check what a screen did. Popups are found by tag: the feedback popup on the support
 * fragment manager, errors and confirmations on the framework one.
 */
package se.melterel.goloyalcore.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.history.HistoryFragment;
import se.melterel.goloyalcore.goplay.models.Coupon;
import se.melterel.goloyalcore.goplay.models.HistoryEvent;
import se.melterel.goloyalcore.goplay.qr.FeedbackViewBonusReceived;
import se.melterel.goloyalcore.goplay.qr.FeedbackViewCoupon;
import se.melterel.goloyalcore.goplay.qr.FeedbackViewQrSuccess;
import se.melterel.goloyalcore.goplay.qr.QrScannerActivity;
import se.melterel.goloyalcore.goplay.start.StartFragment;
import se.melterel.goloyalcore.goplay.vouchers.RewardDetailsFragment;
import se.melterel.goloyalcore.goplay.vouchers.RewardsFragment;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.models.Reward;
import se.melterel.goloyalcore.models.SpendBody;
import se.melterel.goloyalcore.responses.BasicResponse;

/** Purchases scanned by QR, the rewards they earn, their use, and the history. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class GoPlayRewardsTest extends GoPlayHost {

    @Test
    public void scannedPurchasesCountTowardsAChallengeAndItsReward() throws Exception {
        GoPlayActivity activity = openStartScreen();

        // First purchase at Maison Mode: one step of two, the plain success popup.
        activity.findViewById(R.id.goplay_start_scan_button).performClick();
        // scan expects GoPlay to have just started the scanner for a result, so it must follow the
        // button click.
        scan(activity, "2-5822");
        awaitTrue(() -> popup(activity) != null);
        assertTrue(popup(activity) instanceof FeedbackViewQrSuccess);
        // The popup is closed before the next scan; otherwise popup would still find the old view.
        closePopup(activity);

        // Second: the challenge is done, its reward pops up and the start screen counts it.
        activity.findViewById(R.id.goplay_start_scan_button).performClick();
        scan(activity, "2-5822");
        awaitTrue(() -> popup(activity) != null);
        assertTrue(popup(activity) instanceof FeedbackViewBonusReceived);
        assertTrue(texts(popup(activity)).containsAll(List.of("Tote bag", "Maison Mode")));
        closePopup(activity);
        // Read after closePopup, which waits until the start or rewards screen is current again.
        View start = current(activity).getView();
        // both refreshes answered: the bonus count and the challenges carousel
        awaitTrue(() -> start.findViewById(R.id.goplay_start_my_bonuses_count).getVisibility() == View.VISIBLE
                && start.findViewById(R.id.goplay_start_carousel_progress).getVisibility() == View.GONE);
        // Reading texts from the count view alone keeps a "1" elsewhere on the screen from
        // matching.
        assertTrue(texts(start.findViewById(R.id.goplay_start_my_bonuses_count)).contains("1"));
        // The carousel now lists the challenge still open and drops the completed one.
        assertTrue(texts(start).contains("Coffee lover"));
        assertFalse(texts(start).contains("Shopper"));
    }

    @Test
    public void aStoreThatChecksThePositionTakesThePurchaseNearItsBeacon() throws Exception {
        // The first store in the seed is made to require the buyer's position; the restart comes
        // before launching, so the whole test sees the flag.
        restartServer(seed -> seed.getAsJsonArray("stores").get(0).getAsJsonObject().addProperty("verify_location", true));
        // The device: GPS on and allowed, Bluetooth LE on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        GoPlayActivity activity = openStartScreen();

        // Café Lumière's beacon is ranged a metre away while its code is scanned.
        activity.findViewById(R.id.goplay_start_scan_button).performClick();
        // The beacon is not ranged by the shadowed device; scan hands it to every ranging notifier
        // once the scanner ranges a region.
        scan(activity, "1-4711", new Beacon.Builder().setId1("f7826da6-4fa2-4e98-8024-bc5b71e0893e").setId2("1").setId3("1")
                .setTxPower(-59).setRssi(-59).build());
        awaitTrue(() -> popup(activity) != null);
        assertTrue(popup(activity) instanceof FeedbackViewQrSuccess);
        // The history is read from the server, newest first, so entry 0 is this purchase.
        assertEquals("Purchase at Café Lumière", history().get(0).getTitle());
    }

    @Test
    public void aScanThatFailsIsExplained() throws Exception {
        GoPlayActivity activity = openStartScreen();

        // Not a store code: the scanner gives up with its message.
        activity.findViewById(R.id.goplay_start_scan_button).performClick();
        // A code of the wrong form is refused by the scanner itself, so the message comes from a
        // string resource and not from the server.
        scan(activity, "hello");
        awaitTrue(() -> errorText(activity) != null);
        assertTrue(errorText(activity).contains(activity.getString(R.string.goloyal_qr_scan_regex_fail)));
        dismissError(activity);

        // The store's code is wrong: the server refuses the purchase.
        activity.findViewById(R.id.goplay_start_scan_button).performClick();
        // This code has the store form, so it reaches the server, and the popup shows the server's
        // refusal text.
        scan(activity, "2-1111");
        awaitTrue(() -> errorText(activity) != null);
        assertTrue(errorText(activity).contains("Wrong store code"));
        // Nothing is recorded for the refused purchase.
        assertTrue(history().isEmpty());
    }

    @Test
    public void aRewardIsUsedAfterTheProfileFieldsItNeeds() throws Exception {
        GoPlayActivity activity = openStartScreen();
        // Two purchases at store 2 complete the challenge that earns the tote bag reward, without
        // going through the scanner.
        purchase(2, "5822", 2);
        // The local mobile now differs from the server's, so the confirmation lists it as a
        // profile field, and using the reward saves it, as checked below.
        GoPlay.getInstance().getCustomerInfo().setMobile("0699999999");

        RewardDetailsFragment details = openReward(activity, "Tote bag");
        details.getView().findViewById(R.id.goplay_reward_details_use_button).performClick();
        AlertDialog ask = confirmation(activity);
        // Each field is listed behind a bullet with its label from the profile string resources.
        assertTrue(texts(ask.getWindow().getDecorView()).toString().contains("\u2022 " + activity.getString(R.string.goplay_profile_mobile)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The coupon pops up over the rewards list, which no longer holds the reward.
        awaitTrue(() -> popup(activity) instanceof FeedbackViewCoupon);
        assertTrue(texts(popup(activity)).containsAll(List.of("Tote bag", "Maison Mode")));
        // After use, the screen under the popup is the rewards list.
        assertTrue(current(activity) instanceof RewardsFragment);
        assertEquals("0699999999", profile().getMobile());
        assertEquals(0, rewards().size());
        assertEquals("Voucher used: Tote bag", history().get(0).getTitle());
    }

    @Test
    public void aRewardIsUsedByScanningItsStoresCode() throws Exception {
        // The first voucher in the seed is made to require its store's code to be scanned.
        restartServer(seed -> seed.getAsJsonArray("vouchers").get(0).getAsJsonObject().addProperty("use_qr", true));
        GoPlayActivity activity = openStartScreen();
        // Three purchases at store 1 earn the coffee voucher.
        purchase(1, "4711", 3);

        RewardDetailsFragment details = openReward(activity, "Coffee voucher");
        View use = details.getView().findViewById(R.id.goplay_reward_details_use_button);

        // Another store's code is refused on the spot.
        use.performClick();
        // The scanned code is checked against the voucher's store; a code for store 2 is refused
        // with a string resource message.
        scan(activity, "2-5822");
        awaitTrue(() -> errorText(activity) != null);
        assertTrue(errorText(activity).contains(activity.getString(R.string.goplay_qr_scan_wrong_store)));
        dismissError(activity);
        // The refused scan spends nothing: the voucher is still on the server.
        assertEquals(1, rewards().size());

        use.performClick();
        scan(activity, "1-4711");
        awaitTrue(() -> popup(activity) instanceof FeedbackViewCoupon);
        assertTrue(texts(popup(activity)).containsAll(List.of("Coffee voucher", "Café Lumière")));
        assertEquals(0, rewards().size());
    }

    @Test
    public void historyGroupsEventsByDayAndOpensTheirCoupon() throws Exception {
        GoPlayActivity activity = openStartScreen();
        // Uses the tote bag reward as in the test above, so the history holds two purchases, the
        // completed challenge and the used voucher.
        purchase(2, "5822", 2);
        RewardDetailsFragment details = openReward(activity, "Tote bag");
        details.getView().findViewById(R.id.goplay_reward_details_use_button).performClick();
        confirmation(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTrue(() -> popup(activity) instanceof FeedbackViewCoupon);
        closePopup(activity);

        current(activity).getView().findViewById(R.id.goplay_rewards_history_button).performClick();
        awaitTrue(() -> current(activity) instanceof HistoryFragment);
        RecyclerView list = current(activity).getView().findViewById(R.id.goplay_history_recycler_view);
        // Five items: one day header plus those four events, all dated today.
        awaitTrue(() -> list.getAdapter().getItemCount() == 5);

        // Today's header, then the events, newest first.
        String today = new java.text.SimpleDateFormat("EEEE dd MMMM").format(new java.util.Date()).toUpperCase();
        List<String> texts = texts(list);
        assertEquals(today, texts.get(0));
        assertTrue(texts.toString(), texts.indexOf("Voucher used: Tote bag") < texts.indexOf("Challenge completed: Shopper"));
        // lastIndexOf picks the older of the two purchases, which must come after the challenge.
        assertTrue(texts.indexOf("Challenge completed: Shopper") < texts.lastIndexOf("Purchase at Maison Mode"));

        // The event of the used voucher opens its coupon.
        list.getChildAt(1).performClick();
        awaitTrue(() -> popup(activity) instanceof FeedbackViewCoupon && texts(popup(activity)).contains("Tote bag"));
    }

    @Test
    public void noRewardsShowsTheEmptyTextInPlaceOfTheList() throws Exception {
        GoPlayActivity activity = openStartScreen();
        activity.findViewById(R.id.goplay_start_my_bonuses_button).performClick();
        awaitTrue(() -> current(activity) instanceof RewardsFragment);
        View rewards = current(activity).getView();
        // The progress bar going away shows that the rewards answer, an empty list here, has been
        // handled.
        awaitTrue(() -> rewards.findViewById(R.id.goplay_rewards_progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.goplay_rewards_empty_text).getVisibility());
        assertEquals(View.GONE, rewards.findViewById(R.id.goplay_rewards_recycler_view).getVisibility());
    }

    @Test
    public void aCouponDatedWithoutATimeShowsItsDate() throws Exception {
        GoPlayActivity activity = openStartScreen();
        // The coupon is built from JSON with a date but no time and shown directly, so the popup
        // must print the date string as given.
        activity.showCouponPopup(new Gson().fromJson("{\"title\": \"Tote bag\", \"created_date\": \"2026-12-18\"}", Coupon.class));
        awaitTrue(() -> popup(activity) instanceof FeedbackViewCoupon);
        assertTrue(texts(popup(activity)).containsAll(List.of("Tote bag", "2026-12-18")));
    }

    // ---------------------------------------------------------------------------------------

    /** The host's part: the scanner that the app started reads this code; its result goes back. */
    private static void scan(GoPlayActivity activity, String code) throws Exception {
        scan(activity, code, null);
    }

    /** As above, with a beacon that the device ranges while the scanner checks the position. */
    private static void scan(GoPlayActivity activity, String code, Beacon nearby) throws Exception {
        // Granted before the scanner starts, since it uses the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Takes the last activity GoPlay started for a result; the request is kept so its intent
        // can be matched when the result is handed back.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), request.intent.getComponent().getClassName());
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, request.intent).setup().get();
        // handleResult gets the decoded text directly, so no camera frame is needed.
        scanner.handleResult(new Result(code, null, null, BarcodeFormat.QR_CODE));
        if (nearby != null) {
            BeaconManager beacons = BeaconManager.getInstanceForApplication(activity);
            // Waits until the scanner ranges a region, so its notifiers are registered before the
            // beacon is reported.
            awaitTrue(() -> !beacons.getRangedRegions().isEmpty());
            // The library reports ranging on a background thread.
            Thread ranging = new Thread(() -> {
                for (RangeNotifier notifier : beacons.getRangingNotifiers()) {
                    // Every registered notifier gets the beacon with the first ranged region.
                    notifier.didRangeBeaconsInRegion(List.of(nearby), beacons.getRangedRegions().iterator().next());
                }
            });
            ranging.start();
            // join waits for all notifiers to return before the looper is idled again.
            ranging.join();
        }
        // Every scan, accepted or refused, is expected to finish the scanner; its result code and
        // intent then reach GoPlay the way an activity result would.
        awaitTrue(scanner::isFinishing);
        shadowOf(activity).receiveResult(request.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    private RewardDetailsFragment openReward(GoPlayActivity activity, String title) throws Exception {
        activity.findViewById(R.id.goplay_start_my_bonuses_button).performClick();
        awaitTrue(() -> current(activity) instanceof RewardsFragment);
        RecyclerView list = current(activity).getView().findViewById(R.id.goplay_rewards_recycler_view);
        awaitTrue(() -> texts(list).contains(title));
        // Each row whose texts hold the title is clicked, so the titles should be unique in the
        // list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
            }
        }
        // Waits for both the details fragment and its content view to be visible before reading
        // its texts.
        awaitTrue(() -> current(activity) instanceof RewardDetailsFragment
                && current(activity).getView().findViewById(R.id.goplay_reward_details_content_view).getVisibility() == View.VISIBLE);
        assertTrue(texts(current(activity).getView()).contains(title));
        return (RewardDetailsFragment) current(activity);
    }

    private static AlertDialog confirmation(Activity activity) throws Exception {
        // The confirmation is a framework DialogFragment tagged use_voucher whose dialog is a
        // support AlertDialog, so its buttons can be pressed.
        awaitTrue(() -> activity.getFragmentManager().findFragmentByTag("use_voucher") != null);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("use_voucher")).getDialog();
    }

    /** The view in the feedback popup, or null. */
    private static View popup(GoPlayActivity activity) {
        // A support fragment tagged dialog, unlike the error popup that has the same tag on the
        // framework manager.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        if (dialog == null || dialog.getView() == null) {
            return null;
        }
        android.view.ViewGroup container = dialog.getView().findViewById(R.id.dialog_fragment_view_container);
        // The first child of the container is the feedback view, whose class tells which popup is
        // shown.
        return container.getChildCount() > 0 ? container.getChildAt(0) : null;
    }

    private static void closePopup(GoPlayActivity activity) throws Exception {
        activity.getSupportFragmentManager().findFragmentByTag("dialog").getView().findViewById(R.id.dialog_fragment_close_button).performClick();
        awaitTrue(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") == null);
        // Closing returns to whichever screen the popup was opened over.
        awaitTrue(() -> current(activity) instanceof StartFragment || current(activity) instanceof RewardsFragment);
    }

    /** The message of the error popup, or null. */
    private static String errorText(Activity activity) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        // Null until the dialog exists, so awaitTrue can poll it; the texts are joined by toString
        // for contains checks.
        return dialog == null || dialog.getDialog() == null ? null : texts(dialog.getDialog().getWindow().getDecorView()).toString();
    }

    private static void dismissError(Activity activity) throws Exception {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for removal, so the next errorText check does not find this dialog.
        awaitTrue(() -> activity.getFragmentManager().findFragmentByTag("dialog") == null);
    }

    /** Purchases made at a store's till with its code (outside these screens). */
    private void purchase(int store, String code, int times) throws Exception {
        // Each spend is awaited before the next, so the purchases are recorded in order.
        for (int i = 0; i < times; i++) {
            List<BasicResponse> done = new ArrayList<>();
            GoLoyalCore.getInstance().getWebApi().spend(store, new SpendBody("qr", code, app), callback(done));
            awaitTrue(() -> !done.isEmpty());
        }
        // The challenges these spends queued for notification are dropped, so screens opened
        // afterwards do not get them.
        GoLoyalCore.getInstance().getChallengesToNotify().clear();
    }

    private List<Reward> rewards() throws Exception {
        // callback throws on a server error, so a failed read fails the test; these readers use
        // the session that the launch stored in GoLoyalCore.
        List<List<Reward>> result = new ArrayList<>();
        GoLoyalCore.getInstance().getWebApi().getRewards(callback(result));
        awaitTrue(() -> !result.isEmpty());
        return result.get(0);
    }

    private List<HistoryEvent> history() throws Exception {
        List<List<HistoryEvent>> result = new ArrayList<>();
        GoLoyalCore.getInstance().getWebApi().getHistory(callback(result));
        awaitTrue(() -> !result.isEmpty());
        return result.get(0);
    }

    private Customer profile() throws Exception {
        List<Customer> result = new ArrayList<>();
        GoLoyalCore.getInstance().getWebApi().getProfile(callback(result));
        awaitTrue(() -> !result.isEmpty());
        return result.get(0);
    }
}
