/*
 * Exercises the loyalty library's offers, stores and favourites screens through the example host,
 * with requests answered by the rule's local servers. Each test resets shared state with
 * LoyaltyHost, usually stores a login, and starts the main activity. It then waits with
 * HostApp.idleUntil for lists to fill and buttons to enable once responses arrive. Actions that
 * leave the host, such as the QR scanner, a phone call or a success screen, are checked through
 * the intents the activity starts. Results are fed back through Robolectric shadows, or the
 * started activity is built so its views can be read. Favourites set from a screen are confirmed
 * by reading them back with LoyaltyHost.favorites.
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
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.FeedbackActivity;
import se.melterel.goloyalcore.activities.SuccessNoQrActivity;
import se.melterel.goloyalcore.favorites.FavOfferFragment;
import se.melterel.goloyalcore.favorites.FavStoreFragment;
import se.melterel.goloyalcore.favorites.FavoritesFragment;
import se.melterel.goloyalcore.models.FavoritesBody;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.offers.OfferDetailFragment;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.qr.Qr;
import se.melterel.goloyalcore.qr.QrScannerActivity;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.store.FloorControl;
import se.melterel.goloyalcore.store.StoreDetailFragment;
import se.melterel.goloyalcore.store.StoresFragment;

/** The loyalty library's offers, stores and favourites, run from the example host against the local loyalty server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoyaltyShoppingTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("loyalty", "files");

    @Before
    public void setUp() throws Exception {
        // Replaces the GoLoyalCore singleton, so it must precede every use of it in the test.
        LoyaltyHost.reset();
    }

    @Test
    public void offersListSortsOpensAFavouriteAndIsUsedByQr() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        // There is no setFragment call because the offers list is the screen the host opens on.
        OffersFragment offers = LoyaltyHost.await(activity, OffersFragment.class);
        RecyclerView list = (RecyclerView) offers.getView();
        // The adapter's count covers items even before they are laid out as child views.
        assertTrue(HostApp.idleUntil(() -> list.getAdapter().getItemCount() == 2));

        // clickMenuItem sends this item to the activity as if chosen from its menu.
        shadowOf(activity).clickMenuItem(R.id.toolbar_offers_order_popup_item_2); // end dates first
        // Count and first title are awaited together, so rows laid out before the reorder aren't
        // read.
        assertTrue(HostApp.idleUntil(() -> list.getChildCount() == 2
                && "-20% on coats".equals(((TextView) list.getChildAt(0).findViewById(R.id.offers_title)).getText().toString())));

        // After the sort, row 1 is the croissant offer, which the detail title confirms.
        list.getChildAt(1).performClick();
        OfferDetailFragment detail = LoyaltyHost.await(activity, OfferDetailFragment.class);
        assertTrue(HostApp.idleUntil(() -> "Free croissant".equals(
                ((TextView) detail.getView().findViewById(R.id.offer_detail_title)).getText().toString())));

        activity.findViewById(R.id.toolbar_favorite_button).performClick();
        // Waits for the button to be enabled again before reading the favourites back. The server
        // read below is the actual check.
        HostApp.idleUntil(() -> activity.findViewById(R.id.toolbar_favorite_button).isEnabled());
        // The croissant offer has id 10 and is the first favourite offer the server returns.
        assertEquals(10, (int) LoyaltyHost.favorites().getOffers().get(0).getId());

        // Use by QR: the scanner's result for the offer's store gives the success feedback.
        detail.getView().findViewById(R.id.offer_detail_use_button).performClick();
        // The use button starts the scanner for a result, and the shadow returns that pending
        // request.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());
        // Feeding RESULT_OK with a Qr for store 1 under "qr_extra" runs the activity's result
        // handling, which uses the offer and starts the feedback screen.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_extra", new Qr(1, "4711")));
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                LoyaltyHost.next(activity, FeedbackActivity.class)).setup().get();
        // Using the offer earns 5 points, formatted into the library's string.
        assertEquals(activity.getString(R.string.offer_used_info_points, "5"),
                ((TextView) feedback.findViewById(R.id.feedback_text)).getText().toString());
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_icon_success).getVisibility());
    }

    @Test
    public void offerUsedByTheDialogShowsTheSuccessScreen() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(OfferDetailFragment.newInstance(11), true);
        OfferDetailFragment detail = LoyaltyHost.await(activity, OfferDetailFragment.class);
        // The use button is pressed only after it is enabled, once offer 11's detail has loaded.
        assertTrue(HostApp.idleUntil(() -> detail.getView().findViewById(R.id.offer_detail_use_button).isEnabled()));
        detail.getView().findViewById(R.id.offer_detail_use_button).performClick();
        // "use_offer" is the confirm dialog's tag, and OK sends the use request.
        LoyaltyHost.ok(activity, "use_offer");
        // The started intent is built into a real activity so its item name can be read.
        SuccessNoQrActivity success = Robolectric.buildActivity(SuccessNoQrActivity.class,
                LoyaltyHost.next(activity, SuccessNoQrActivity.class)).setup().get();
        assertEquals("-20% on coats", ((TextView) success.findViewById(R.id.feedback_item_name_text)).getText().toString());

        // Used once: the second use is refused with the server's message.
        detail.getView().findViewById(R.id.offer_detail_use_button).performClick();
        LoyaltyHost.ok(activity, "use_offer");
        Intent refused = LoyaltyHost.next(activity, FeedbackActivity.class);
        // The default of true means a missing extra fails the test; only an explicit false passes.
        assertFalse(refused.getBooleanExtra(FeedbackActivity.ARG_SUCCESS, true));
    }

    @Test
    public void storesListSearchesAndItsDetailCallsShowsOffersAndIsAFavourite() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(StoresFragment.newInstance(), true);
        StoresFragment stores = LoyaltyHost.await(activity, StoresFragment.class);
        ListView list = (ListView) stores.getView().findViewById(R.id.stores_list);
        assertTrue(HostApp.idleUntil(() -> list.getAdapter().getCount() == 2));
        ((EditText) stores.getView().findViewById(R.id.store_search)).setText("mode");
        // Typing "mode" narrows the two stores to one, Maison Mode, as the toolbar title shows
        // later.
        assertTrue(HostApp.idleUntil(() -> list.getAdapter().getCount() == 1));

        // A null view still reaches the list's item listener for position 0.
        list.performItemClick(null, 0, 0);
        StoreDetailFragment detail = LoyaltyHost.await(activity, StoreDetailFragment.class);
        View phone = detail.getView().findViewById(R.id.store_phone_button);
        View offers = detail.getView().findViewById(R.id.store_offers_button);
        // Both buttons are polled until enabled, since the store's details come from the server.
        assertTrue(HostApp.idleUntil(() -> phone.isEnabled() && offers.isEnabled()));
        assertEquals("Maison Mode", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());

        activity.findViewById(R.id.toolbar_favorite_button).performClick();
        HostApp.idleUntil(() -> activity.findViewById(R.id.toolbar_favorite_button).isEnabled());
        // Store 2 is the one just opened and marked as a favourite.
        assertEquals(2, (int) LoyaltyHost.favorites().getStores().get(0).getId());

        // With the permission granted, pressing phone goes through the confirm dialog tagged
        // "dialog" and ends in an ACTION_CALL intent.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        phone.performClick();
        LoyaltyHost.ok(activity, "dialog");
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0160000002", call.getDataString());

        // The offers button was looked up before the call and still belongs to the store detail.
        // Only the coats offer belongs to this store.
        offers.performClick();
        OffersFragment storeOffers = LoyaltyHost.await(activity, OffersFragment.class);
        RecyclerView offerList = (RecyclerView) storeOffers.getView();
        assertTrue(HostApp.idleUntil(() -> offerList.getChildCount() == 1));
        assertEquals("-20% on coats", ((TextView) offerList.getChildAt(0).findViewById(R.id.offers_title)).getText().toString());
    }

    @Test
    public void storesGridAndMapWithFloorPlans() throws Exception {
        // Both properties are set on the fresh singleton before start, so the stores screen is
        // built in grid mode with the map. No login is needed here.
        GoLoyalCore.getInstance().getProperties().setMapsEnabled(true);
        GoLoyalCore.getInstance().getProperties().setStoresListGridMode(true);
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(StoresFragment.newInstance(), true);
        StoresFragment stores = LoyaltyHost.await(activity, StoresFragment.class);
        GridView grid = (GridView) stores.getView().findViewById(R.id.stores_grid);
        assertTrue(HostApp.idleUntil(() -> grid.getAdapter().getCount() == 2));

        stores.getView().findViewById(R.id.store_map_button).performClick();
        FloorControl floors = (FloorControl) stores.getView().findViewById(R.id.map_floor_control);
        TextView floor = (TextView) floors.findViewById(R.id.map_floor_text);
        // the control is in the layout from the start; the floor plans' arrival sets its text
        assertTrue(HostApp.idleUntil(() -> floors.getVisibility() == View.VISIBLE
                && !"Hello world!".equals(floor.getText().toString())));
        // Once the floor plans arrive, the control first shows all floors, and the next button
        // moves to the first named floor.
        assertEquals(activity.getString(R.string.map_all_floors), floor.getText().toString());
        floors.findViewById(R.id.map_floor_next_button).performClick();
        assertEquals("Ground floor", floor.getText().toString());
    }

    @Test
    public void favouritesShowStoresAndOffersTabs() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        boolean[] done = new boolean[1];
        // Writes the favourites straight through the web API: store 1 and offer 10, with the third
        // argument null.
        GoLoyalCore.getInstance().getWebApi().updateFavorites(new FavoritesBody(new ArrayList<>(Arrays.asList(1)), new ArrayList<>(Arrays.asList(10)), null),
                new ResponseCallback<BasicResponse>() {
                    @Override
                    public void onSuccess(BasicResponse data) {
                        done[0] = true;
                    }

                    @Override
                    public void onError(int code, String message) {
                        throw new AssertionError(code + " " + message);
                    }
                });
        // The favourites must be on the server before the screen fetches them.
        assertTrue(HostApp.idleUntil(() -> done[0]));
        activity.setFragment(FavoritesFragment.newInstance(), true);
        FavoritesFragment favourites = LoyaltyHost.await(activity, FavoritesFragment.class);
        ((ViewPager) favourites.getView().findViewById(R.id.pager)).setCurrentItem(1);
        // the pages are made again with the favourites once they arrive
        assertTrue(HostApp.idleUntil(() -> {
            // The pages are child fragments of the pager rather than the fragment in content_main,
            // so the recursive find is used instead of await. A page counts only once its list is
            // non-empty.
            Fragment page = LoyaltyHost.find(activity.getSupportFragmentManager(), FavStoreFragment.class);
            return page != null && ((ListView) page.getView()).getAdapter().getCount() > 0;
        }));
        FavStoreFragment storesTab = LoyaltyHost.find(activity, FavStoreFragment.class);
        FavOfferFragment offersTab = LoyaltyHost.find(activity, FavOfferFragment.class);
        ListView stores = (ListView) storesTab.getView();
        ListView offers = (ListView) offersTab.getView();
        assertEquals(1, stores.getAdapter().getCount());
        // Store 1 from the update is Café Lumière.
        assertEquals("Café Lumière", ((Store) stores.getAdapter().getItem(0)).getName());
        assertEquals(1, offers.getAdapter().getCount());

        // Offer 10 from the update opens as the croissant detail.
        offers.performItemClick(null, 0, 0);
        OfferDetailFragment detail = LoyaltyHost.await(activity, OfferDetailFragment.class);
        assertEquals("Free croissant", ((TextView) detail.getView().findViewById(R.id.offer_detail_title)).getText().toString());
    }
}
