/*
 * Covers the good deals. The first test takes the voucher deal 302 from the list to its recto,
 * then to its verso, where it is used and confirmed. Robolectric does not route activity results,
 * so the test hands the verso's result to the recto and the recto's to main. The deal must then
 * have left the list, be stored as used locally, and have been counted once on the server. A
 * second test checks that a deal's web address survives a Parcel round trip. A third checks that
 * the validity label uses the centre's time zone on a device set to another zone.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.widget.ListAdapter;
import android.widget.ListView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.GoodDealRectoActivity;
import fr.zenrevan.chorus.activities.GoodDealVersoActivity;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.detailed.GoodDealDetailed;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.util.DateUtils;

import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The good deals: the drawer's deals list, a deal's recto and verso, and a single-use deal used. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GoodDealsTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void aSingleUseDealUsedFromItsVersoIsCountedOnTheServerAndMarkedUsed() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        HostApp.openFromDrawer(main, R.id.text_view_good_deals, GoodDealsTabHostFragment.class);
        // the voucher deals have their own tab; the coffee (302) is one of them
        GoodDealsTabHostFragment host = (GoodDealsTabHostFragment) main.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // Tab 1 holds the voucher deals, and the child fragment at index 1 is taken to be that
        // tab's list.
        host.setCurrentTab(1);
        GoodDealsListFragment vouchers = (GoodDealsListFragment) host.getChildFragmentManager().getFragments().get(1);
        ListView list = (ListView) vouchers.getView().findViewById(android.R.id.list);
        assertTrue(HostApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        ListAdapter adapter = list.getAdapter();
        int coffee = -1;
        // The coffee is found by id, not position. If it is missing, coffee stays -1.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((GoodDealLight) adapter.getItem(i)).getId() == 302) {
                coffee = i;
            }
        }
        // A real row view is built from the adapter so the click carries the row, its position and
        // its id.
        list.performItemClick(adapter.getView(coffee, null, list), coffee, coffee);

        Intent rectoIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(GoodDealRectoActivity.class.getName(), rectoIntent.getComponent().getClassName());
        GoodDealRectoActivity recto = Robolectric.buildActivity(GoodDealRectoActivity.class, rectoIntent).setup().get();
        // The use button is shown only once the deal's details have loaded.
        assertTrue(HostApp.idleUntil(() -> recto.findViewById(R.id.button_use_good_deal).isShown()));
        recto.findViewById(R.id.button_use_good_deal).performClick();

        Intent versoIntent = shadowOf(recto).getNextStartedActivity();
        assertEquals(GoodDealVersoActivity.class.getName(), versoIntent.getComponent().getClassName());
        GoodDealVersoActivity verso = Robolectric.buildActivity(GoodDealVersoActivity.class, versoIntent).setup().get();
        verso.findViewById(R.id.button_consume_bp).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Using the deal asks for confirmation first. The positive button is what sends the use.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(HostApp.idleUntil(verso::isFinishing));
        // The verso reports the use through its result intent, which the recto reads.
        assertTrue(shadowOf(verso).getResultIntent().getBooleanExtra("dealUsed", false));
        assertTrue(SharedPreferencesStorage.getUsedDealsSettings().contains(302));
        // back on the list, the used single-use deal has left it
        shadowOf(recto).receiveResult(versoIntent, Activity.RESULT_OK, shadowOf(verso).getResultIntent());
        assertTrue(recto.isFinishing());
        shadowOf(main).receiveResult(rectoIntent, shadowOf(recto).getResultCode(), shadowOf(recto).getResultIntent());
        // Every remaining row is checked, so the assertion holds however the list was reordered.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertTrue(((GoodDealLight) list.getAdapter().getItem(i)).getId() != 302);
        }
        // the app's use was counted: the next count of this deal on the server is the second
        assertEquals("2", HostApp.mallGet("users/incrementDealsCounter/na/302/appli_android_2")
                .getAsJsonObject("content").get("message").getAsString());
    }

    @Test
    public void aDealsWebAddressIsKeptWhenTheDealIsHandedToItsVerso() throws Exception {
        GoodDealDetailed deal = new GoodDealDetailed(new GoodDealLight());
        deal.parse(new JSONArray("[{\"url_web\": \"https://www.example.com/offre\"}]"));
        Parcel parcel = Parcel.obtain();
        deal.writeToParcel(parcel, 0);
        // Rewinding to 0 is needed because writing leaves the position at the end, and
        // createFromParcel would otherwise read nothing.
        parcel.setDataPosition(0);
        assertEquals("https://www.example.com/offre", GoodDealDetailed.CREATOR.createFromParcel(parcel).getLinkUrl());
    }

    @Test
    public void aPeriodLabelShowsTheStartDayOfTheCentresZoneOnADeviceInAnotherZone() {
        TimeZone device = TimeZone.getDefault();
        // The device zone is saved and restored in finally, so a failing assertion cannot leave
        // other tests in New York time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 10 March 2020 at 00:30 in Paris (still the 9th in New York) to 20 March 2020, both past
            String label = DateUtils.getValidityDateLabel(1583796600L, 1584702000L);
            // 1583796600 is 23:30 UTC on 9 March, which is 00:30 on the 10th in Paris (UTC+1) but
            // 19:30 on the 9th in New York (UTC-4 after 8 March). A label built in the device's
            // zone would start "Du 9".
            assertTrue(label, label.startsWith("Du 10 au "));
        } finally {
            TimeZone.setDefault(device);
        }
    }
}
