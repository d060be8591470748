package se.melterel.goloyalcore.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.FeedbackActivity;
import se.melterel.goloyalcore.favorites.FavoritesManager;
import se.melterel.goloyalcore.offers.OfferDetailFragment;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.qr.Qr;
import se.melterel.goloyalcore.qr.QrScannerActivity;

/** The loyalty library's offers, stores and favourites, run from the example host against the local loyalty server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoyaltyShoppingTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("loyalty", "files");

    @Before
    public void setUp() throws Exception {
        LoyaltyHost.reset();
    }

    @Test
    public void offersListSortsOpensAFavouriteAndIsUsedByQr() throws Exception {
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        OffersFragment offers = LoyaltyHost.await(activity, OffersFragment.class);
        RecyclerView list = (RecyclerView) offers.getView();
        assertTrue(HostApp.idleUntil(() -> list.getAdapter().getItemCount() == 2));

        shadowOf(activity).clickMenuItem(R.id.toolbar_offers_order_popup_item_1);
        assertTrue(HostApp.idleUntil(() -> list.getChildCount() == 2));
        assertEquals("Free croissant", ((TextView) list.getChildAt(0).findViewById(R.id.offers_title)).getText().toString());

        list.getChildAt(0).performClick();
        OfferDetailFragment detail = LoyaltyHost.await(activity, OfferDetailFragment.class);
        assertTrue(HostApp.idleUntil(() -> "Free croissant".equals(
                ((TextView) detail.getView().findViewById(R.id.offer_detail_title)).getText().toString())));

        activity.findViewById(R.id.toolbar_favorite_button).performClick();
        HostApp.idleUntil(() -> activity.findViewById(R.id.toolbar_favorite_button).isEnabled());
        assertEquals(10, (int) LoyaltyHost.favorites().getOffers().get(0).getId());

        // Use by QR: the scanner's result for the offer's store gives the success feedback.
        detail.getView().findViewById(R.id.offer_detail_use_button).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qr_extra", new Qr(1, "4711")));
        Intent feedback = LoyaltyHost.next(activity, FeedbackActivity.class);
        assertTrue(feedback.getBooleanExtra(FeedbackActivity.ARG_SUCCESS, false));
    }
}
