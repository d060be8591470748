/*
 * Drives the loyalty library's content screens inside the example host activity under Robolectric.
 * Each test resets the library's static state through LoyaltyHost, stores a login if the screen
 * needs one, starts the activity and swaps a screen in with setFragment. It then uses
 * LoyaltyHost.await and HostApp.idleUntil to wait for the fragment and for rows filled from server
 * responses before asserting on views. Clicks on rows or buttons lead to detail fragments, which
 * are awaited the same way. The last test parses a challenge chain from inline JSON, with no
 * activity or server involved.
 */
package se.melterel.goloyalcore.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.SuccessNoQrActivity;
import se.melterel.goloyalcore.campaigns.CampaignsFragment;
import se.melterel.goloyalcore.challenges.ChallengesDetailFragment;
import se.melterel.goloyalcore.challenges.RewardsFragment;
import se.melterel.goloyalcore.information.InformationDetailFragment;
import se.melterel.goloyalcore.information.InformationFragment;
import se.melterel.goloyalcore.inspiration.InspirationFragment;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.ChallengeChain;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.pointsshop.VoucherDetailFragment;
import se.melterel.goloyalcore.pointsshop.VouchersFragment;
import se.melterel.goloyalcore.rest.ResponseCallback;

/** The loyalty library's posts, inspiration, points shop, campaigns and challenges, run from the example host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoyaltyContentTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("loyalty", "files");

    @Before
    public void setUp() throws Exception {
        // Nulls the library's static singletons and re-initialises the host, so state from an
        // earlier test in the same sandbox can't carry over. It must come before any start or
        // logIn.
        LoyaltyHost.reset();
    }

    @Test
    public void informationPostOpensItsHtmlDetail() throws Exception {
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(InformationFragment.newInstance("information", null), true);
        // await returns the fragment actually attached in the content container once its view
        // exists, so getView below is non-null.
        InformationFragment posts = LoyaltyHost.await(activity, InformationFragment.class);
        RecyclerView list = (RecyclerView) posts.getView().findViewById(R.id.information_recyclerview);
        // Rows come from an asynchronous response, so the count is polled. Asserting idleUntil's
        // result makes a list that never fills fail here rather than at getChildAt, which would
        // return null.
        assertTrue(HostApp.idleUntil(() -> list.getChildCount() == 1));
        assertEquals("New roast", ((TextView) list.getChildAt(0).findViewById(R.id.information_list_item_title)).getText().toString());

        // Clicking the first row replaces the list with the post's detail, which the next await
        // waits for.
        list.getChildAt(0).performClick();
        InformationDetailFragment detail = LoyaltyHost.await(activity, InformationDetailFragment.class);
        WebView page = (WebView) detail.getView().findViewById(R.id.information_webview);
        // The detail gives its HTML to the WebView through loadDataWithBaseURL. The Robolectric
        // shadow records the last such call, whose data must hold the post body.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("A new roast"));
        // The toolbar shows the post's title, the same text as the list row.
        assertEquals("New roast", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void inspirationFeedShowsThePosts() throws Exception {
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(InspirationFragment.newInstance(), true);
        InspirationFragment feed = LoyaltyHost.await(activity, InspirationFragment.class);
        // The fragment's root view is itself the RecyclerView, unlike the information screen,
        // where the list is looked up by id.
        RecyclerView list = (RecyclerView) feed.getView();
        assertTrue(HostApp.idleUntil(() -> list.getChildCount() == 1));
        assertEquals("cafelumiere: Morning light", ((TextView) list.getChildAt(0).findViewById(R.id.inspiration_full_name)).getText().toString());
    }

    @Test
    public void pointsShopBuysUntilThePointsRunOut() throws Exception {
        // logIn runs before start, so the session is already in Preferences when the activity and
        // the shop load.
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(VouchersFragment.newInstance(), true);
        VouchersFragment shop = LoyaltyHost.await(activity, VouchersFragment.class);
        RecyclerView list = (RecyclerView) shop.getView();
        // Count and header text are awaited together because the balance may be bound after the
        // rows appear. The && short-circuits, so header() runs only once there are three children
        // and getChildAt(0) can't be null.
        assertTrue(HostApp.idleUntil(() -> list.getChildCount() == 3 && "120".equals(header(list))));

        list.getChildAt(1).performClick(); // the coffee voucher, 50 points
        VoucherDetailFragment detail = LoyaltyHost.await(activity, VoucherDetailFragment.class);
        assertTrue(HostApp.idleUntil(() -> "Coffee voucher".equals(
                ((TextView) detail.getView().findViewById(R.id.voucher_detail_title)).getText().toString())));
        // Each purchase takes 50 points. Two rounds bring 120 to 70 and then to 20, which leaves
        // less than the voucher's price for the third press.
        for (int bought = 0; bought < 2; bought++) { // 120 → 70 → 20
            detail.getView().findViewById(R.id.voucher_use_button).performClick();
            // The result isn't asserted here, because ok() waits for the same tag again before
            // pressing.
            HostApp.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("use_voucher") != null);
            LoyaltyHost.ok(activity, "use_voucher");
            // A completed purchase shows up as the host starting the success activity.
            assertTrue(LoyaltyHost.next(activity, SuccessNoQrActivity.class) != null);
            // Dismissing the dialog leaves a pending fragment transaction. Running it now removes
            // the old use_voucher dialog, so the next round's tag lookup can't match the dismissed
            // one.
            activity.getFragmentManager().executePendingTransactions();
        }
        // A third press with 20 points left brings up the library's not_enough_points dialog
        // instead of the confirm dialog.
        detail.getView().findViewById(R.id.voucher_use_button).performClick();
        assertTrue(HostApp.idleUntil(() -> activity.getFragmentManager().findFragmentByTag("not_enough_points") != null));
        DialogFragment message = (DialogFragment) activity.getFragmentManager().findFragmentByTag("not_enough_points");
        assertEquals(activity.getString(R.string.voucher_not_enough_points),
                ((TextView) message.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void pointsShopOpensForAnEmptyStoreList() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        // An empty store list is passed in, and the shop must still build its three rows.
        activity.setFragment(VouchersFragment.newInstance(new ArrayList<>()), true);
        VouchersFragment shop = LoyaltyHost.await(activity, VouchersFragment.class);
        RecyclerView list = (RecyclerView) shop.getView();
        assertTrue(HostApp.idleUntil(() -> list.getChildCount() == 3));
    }

    /**
     * Reads the point balance from the first row. It returns null when that row has no
     * voucher_header_number view, which is why callers compare with "120".equals.
     */
    private static String header(RecyclerView list) {
        TextView points = (TextView) list.getChildAt(0).findViewById(R.id.voucher_header_number);
        return points == null ? null : points.getText().toString();
    }

    @Test
    public void campaignOpensItsOffers() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(CampaignsFragment.newInstance(), true);
        CampaignsFragment campaigns = LoyaltyHost.await(activity, CampaignsFragment.class);
        RecyclerView list = (RecyclerView) campaigns.getView();
        assertTrue(HostApp.idleUntil(() -> list.getChildCount() == 1));
        assertEquals("Spring days", ((TextView) list.getChildAt(0).findViewById(R.id.campaign_title_textview)).getText().toString());

        // The offers button sits inside the campaign row, so the click goes to that child view
        // rather than to the row.
        list.getChildAt(0).findViewById(R.id.campaign_offers_button).performClick();
        OffersFragment offers = LoyaltyHost.await(activity, OffersFragment.class);
        RecyclerView offerList = (RecyclerView) offers.getView();
        // The campaign's offers list holds two entries.
        assertTrue(HostApp.idleUntil(() -> offerList.getChildCount() == 2));
    }

    @Test
    public void challengeDetailShowsProgressAndOpensItsRewards() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        // A one-element array lets the anonymous callback hand its result back, since a captured
        // local must be effectively final.
        ChallengeChain[] chain = new ChallengeChain[1];
        GoLoyalCore.getInstance().getWebApi().getChallengeChainForChallengeId(30, new ResponseCallback<ChallengeChain>() {
            @Override
            public void onSuccess(ChallengeChain data) {
                chain[0] = data;
            }

            @Override
            public void onError(int code, String message) {
                // Any server error fails the test from inside the callback.
                throw new AssertionError(code + " " + message);
            }
        });
        assertTrue(HostApp.idleUntil(() -> chain[0] != null));
        // Rewards are set onto the chain's challenges before the current challenge is taken, as
        // only that challenge object is handed to the detail fragment.
        chain[0].setChainRewardsOnChallenges();
        activity.setFragment(ChallengesDetailFragment.newInstance(chain[0].getCurrentChallenge(), R.drawable.goloyal_toolbar_logo), true);
        ChallengesDetailFragment detail = LoyaltyHost.await(activity, ChallengesDetailFragment.class);
        View view = detail.getView();
        assertEquals("Coffee lover", ((TextView) view.findViewById(R.id.rewards_title)).getText().toString());
        // Only the end of the progress text is checked, so any label in front of 0/3 doesn't
        // matter.
        assertTrue(((TextView) view.findViewById(R.id.rewards_progress_text)).getText().toString().endsWith("0/3"));
        assertEquals("2", ((TextView) view.findViewById(R.id.rewards_badge)).getText().toString());
        assertTrue(((ImageView) view.findViewById(R.id.challenges_detail_background_image)).getDrawable() != null);

        // Tapping the level area opens the rewards list, awaited next.
        view.findViewById(R.id.home_level_layout).performClick();
        RewardsFragment rewards = LoyaltyHost.await(activity, RewardsFragment.class);
        ListView list = (ListView) rewards.getView().findViewById(R.id.rewards_list_view);
        assertEquals(3, list.getAdapter().getCount()); // coffee voucher, divider, tote bag
        // Position 2 is the tote bag, past the coffee voucher at 0 and the divider at 1.
        list.performItemClick(null, 2, 0);
        VoucherDetailFragment voucher = LoyaltyHost.await(activity, VoucherDetailFragment.class);
        assertEquals("Tote bag", ((TextView) voucher.getView().findViewById(R.id.voucher_detail_title)).getText().toString());
    }

    @Test
    public void currentChallengeKeepsItsStepsWhenAskedAgain() {
        // Gson fills the chain from a JSON array. It holds a completed first challenge of 3 steps
        // and a second with step_count 6 and current_step 4.
        ChallengeChain chain = new Gson().fromJson("[{\"id\": 30, \"step_count\": 3, \"current_step\": 3, \"completed\": true},"
                + " {\"id\": 31, \"step_count\": 6, \"current_step\": 4}]", ChallengeChain.class);
        // The first call's result is dropped, so the assertions check that asking a second time
        // still gives these figures.
        chain.getCurrentChallenge();
        Challenge current = chain.getCurrentChallenge();
        // The expected 3 and 1 equal the second challenge's 6 and 4 less the 3 steps of the
        // completed first one.
        assertEquals(3, current.getStepCount());
        assertEquals(1, current.getCurrentStep());
    }
}
