/*
 * Robolectric tests that open GoPlayActivity with openStartScreen from GoPlayHost, click through
 * the start screen and the screens it opens, and check what each shows. The screens fill
 * asynchronously from the server in the inherited field server, so each step polls with awaitTrue
 * until the fragment returned by current, or a view inside it, is in the expected state. The
 * assertions depend on the server's fixture data: two challenge chains, one running campaign, no
 * reward yet and a guide post. Fragment screens are checked by the class that current returns, and
 * activities by the intent that Robolectric records.
 */
package se.melterel.goloyalcore.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.campaigns.CampaignsFragment;
import se.melterel.goloyalcore.goplay.challenges.ChallengeDetailFragment;
import se.melterel.goloyalcore.goplay.challenges.ChallengesFragment;
import se.melterel.goloyalcore.goplay.components.FavoriteButton;
import se.melterel.goloyalcore.goplay.guide.GuideActivity;
import se.melterel.goloyalcore.goplay.qr.QrScannerActivity;
import se.melterel.goloyalcore.goplay.start.StartFragment;
import se.melterel.goloyalcore.goplay.vouchers.RewardsFragment;

/** The start screen and the screens that its buttons open: challenges, campaigns and the guide. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class GoPlayStartTest extends GoPlayHost {

    @Test
    public void startScreenShowsProgressCountsAndButtons() throws Exception {
        GoPlayActivity activity = openStartScreen();
        View start = current(activity).getView();
        // The carousel loads asynchronously, so its texts are read only once it is visible.
        awaitTrue(() -> start.findViewById(R.id.goplay_start_carousel).getVisibility() == View.VISIBLE);

        // The carousel holds the current challenge of each chain with the purchases left; the
        // campaigns ribbon counts the running campaign; no reward yet, so no badge.
        List<String> texts = texts(start);
        // The list of texts is the failure message, so a failed check prints everything the screen
        // showed. "3" and "2" are the purchases left in the two chains.
        assertTrue(texts.toString(), texts.containsAll(List.of("Coffee lover", "Buy 3 coffees", "3", "Shopper", "2")));
        // The ribbon count is shown only once the campaigns have loaded.
        awaitTrue(() -> start.findViewById(R.id.ribbon_count).getVisibility() == View.VISIBLE);
        assertTrue(texts(start.findViewById(R.id.ribbon_count)).contains("1"));
        // isShown is false when the badge or any of its parents is hidden.
        assertFalse(start.findViewById(R.id.goplay_start_my_bonuses_count).isShown());

        // A challenge in the carousel opens its details.
        clickCarouselChallenge(start, "Coffee lover");
        // Waiting for the class alone is not enough, because the detail view fills in after the
        // fragment appears.
        awaitTrue(() -> current(activity) instanceof ChallengeDetailFragment
                && texts(current(activity).getView()).toString().contains("Buy 3 coffees"));
        // Back pops the detail fragment and returns to the start screen for the button loop.
        activity.onBackPressed();

        // Each button opens its screen; back returns to the start screen.
        int[] buttons = {R.id.goplay_campaign_button, R.id.goplay_start_my_bonuses_button, R.id.goplay_start_bonus_status_button};
        // Paired by index with buttons: buttons[i] must open screens[i].
        Class<?>[] screens = {CampaignsFragment.class, RewardsFragment.class, ChallengesFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            // The button is looked up again each round rather than taken from start, so the click
            // goes to the view shown now.
            current(activity).getView().findViewById(buttons[i]).performClick();
            // The test waits for the fragment to change before asserting the exact class, because
            // the swap is not immediate.
            awaitTrue(() -> !(current(activity) instanceof StartFragment));
            assertEquals(screens[i], current(activity).getClass());
            activity.onBackPressed();
            // Without this wait, the next round could look up its button while the previous screen
            // is still current.
            awaitTrue(() -> current(activity) instanceof StartFragment);
        }
        // The scanner and the guide are activities, not fragments, so they are checked through the
        // intent that Robolectric records.
        current(activity).getView().findViewById(R.id.goplay_start_scan_button).performClick();
        assertEquals(QrScannerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.mInfoButton.performClick();
        // getNextStartedActivity takes the oldest recorded intent off Robolectric's list, so this
        // call sees the guide intent, not the scanner intent again.
        assertEquals(GuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.mHomeButton.performClick();
        // The home button ends GoPlay by finishing the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void challengesOngoingFavouritesAllAndDetail() throws Exception {
        GoPlayActivity activity = openStartScreen();
        // The start fragment's views are in the activity's hierarchy, so the button can be found
        // from the activity.
        activity.findViewById(R.id.goplay_start_bonus_status_button).performClick();
        awaitTrue(() -> current(activity) instanceof ChallengesFragment);
        // The tabs are child fragments of this fragment, which list reads by position.
        Fragment challenges = current(activity);
        // each tab fills from its own answer
        awaitTrue(() -> texts(list(challenges, 2)).contains("Buy 3 coffees") && !descriptions(list(challenges, 0)).isEmpty()
                && texts(list(challenges, 1)).contains(activity.getString(R.string.goplay_challenges_empty_favorites)));

        // Ongoing: the closest first; all: by name; favourites: none yet.
        assertEquals(List.of("Shop twice at Maison Mode", "Buy 3 coffees"), descriptions(list(challenges, 0)));
        // The first assertion shows the ongoing order: the chain with 2 purchases left comes
        // before the one with 3. The all tab here is alphabetical: "Buy…" before "Shop…".
        assertEquals(List.of("Buy 3 coffees", "Shop twice at Maison Mode"), descriptions(list(challenges, 2)));
        assertTrue(texts(list(challenges, 1)).contains(activity.getString(R.string.goplay_challenges_empty_favorites)));

        // A challenge opens its details; its heart is kept by the server.
        View item = list(challenges, 2).findViewById(R.id.challenges_recycler_view);
        ((android.support.v7.widget.RecyclerView) item).getChildAt(0).performClick();
        awaitTrue(() -> current(activity) instanceof ChallengeDetailFragment);
        View detail = current(activity).getView();
        // The string resource follows the count, so the detail must show "3 " followed by that
        // text.
        assertTrue(texts(detail).toString(), texts(detail).contains("3 " + activity.getString(R.string.goplay_challenge_purchases_remaining)));
        FavoriteButton heart = detail.findViewById(R.id.goplay_challenge_details_favorite_button);
        assertFalse(heart.isChecked());
        heart.performClick();
        // The check waits until the heart is enabled again, taken as the end of the server call,
        // before reading its state.
        awaitTrue(heart::isEnabled);
        assertTrue(heart.isChecked());

        // Going back and reading a new current fragment shows that the favourite comes back from
        // the server, not from the old tab's state.
        activity.onBackPressed();
        awaitTrue(() -> current(activity) instanceof ChallengesFragment);
        Fragment reopened = current(activity);
        // The favourites tab (position 1) now lists exactly the hearted challenge.
        awaitTrue(() -> descriptions(list(reopened, 1)).equals(List.of("Buy 3 coffees")));
    }

    @Test
    public void campaignsList() throws Exception {
        GoPlayActivity activity = openStartScreen();
        activity.findViewById(R.id.goplay_campaign_button).performClick();
        awaitTrue(() -> current(activity) instanceof CampaignsFragment);
        View campaigns = current(activity).getView();
        // The campaign title marks that the list has loaded; the description is then checked
        // without waiting.
        awaitTrue(() -> texts(campaigns).contains("Spring days"));
        assertTrue(texts(campaigns).contains("Offers all over the centre."));
    }

    @Test
    public void campaignsThatCannotLoadStopTheSpinner() throws Exception {
        GoPlayActivity activity = openStartScreen();
        // The server is stopped before the campaigns screen asks for data, so its request fails.
        // The test passes only if that failure hides the progress bar.
        server.stop(0);
        server = null;
        activity.findViewById(R.id.goplay_campaign_button).performClick();
        awaitTrue(() -> current(activity) instanceof CampaignsFragment);
        View spinner = current(activity).getView().findViewById(R.id.goplay_campaigns_progress_bar);
        // The test waits for GONE, not INVISIBLE: the bar must leave the layout.
        awaitTrue(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void guideShowsTheInfoPost() throws Exception {
        GoPlayActivity activity = openStartScreen();
        activity.mInfoButton.performClick();
        // Robolectric does not start the guide by itself. The recorded intent is used to build
        // GuideActivity, so the guide receives the same extras.
        Intent guide = shadowOf(activity).getNextStartedActivity();
        GuideActivity screen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        WebView web = screen.findViewById(R.id.goplay_guide_webview);
        // The post is loaded as HTML data rather than a URL, so Robolectric's record of
        // loadDataWithBaseURL holds the page body.
        awaitTrue(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Scan the receipt QR code after each purchase."));
        // The title comes from the string resource, not from the post.
        assertEquals(activity.getString(R.string.goplay_guide_title), screen.mTitle.getText().toString());
    }

    // ---------------------------------------------------------------------------------------

    /** The view of the challenges tab at this position. */
    private static View list(Fragment challenges, int tab) {
        // Tabs are matched by their "arg_pos" argument rather than by their place in getFragments.
        // Fragments without arguments are skipped.
        for (Fragment f : challenges.getChildFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("arg_pos") == tab) {
                return f.getView();
            }
        }
        // A missing tab fails the test here instead of giving a null view.
        throw new AssertionError("no tab " + tab);
    }

    private static List<String> descriptions(View list) {
        List<String> texts = texts(list);
        // Only the two known challenge titles are kept, in screen order, so counts and headers do
        // not affect the order assertions.
        texts.removeIf(t -> !t.equals("Buy 3 coffees") && !t.equals("Shop twice at Maison Mode"));
        return texts;
    }

    private static void clickCarouselChallenge(View start, String title) {
        android.view.ViewGroup pager = start.findViewById(R.id.goplay_carousel_viewpager);
        // Only the pages the pager currently holds as children are searched.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (texts(page).contains(title)) {
                // The click goes to the progress text container of the page, which opens the
                // challenge's details.
                page.findViewById(R.id.challenge_progress_text_container).performClick();
                return;
            }
        }
        // A title not found among the pages fails the test directly.
        throw new AssertionError("no " + title + " in the carousel");
    }
}
