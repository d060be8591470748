/*
 * Robolectric tests for the centre's map, opened from the drawer and from a shop, plus helpers
 * that the other map tests import. `loggedInHome` stores the first seed account for auto-login. It
 * then runs MainActivity, the splash screen and DataHandlerService by hand until the home fragment
 * shows. Map taps work on a fixed 480 by 640 layout: `tapAt` centres the map on a coordinate and
 * taps the middle, and `tap` sends a down and up event at one pixel point. The tests then check
 * the selected place's details box, what it starts, and that recreating the map screen keeps a
 * single map fragment.
 */
package fr.zenrevan.chorus.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.activities.starting.SplashActivity;
import fr.zenrevan.chorus.data.DataHandlerService;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.map.mapwize.MapwizeFragment;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.model.light.ShopLight;

import io.mapwize.mapwize.MWZMapView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The centre's map: from the drawer and from a shop, its places, a place's box to the shop. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MapScreenTest {

    /**
     * These map tests use the mall and files servers.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void mapFromTheDrawerShowsThePlacesAndAPlaceBoxOpensItsShop() throws Exception {
        // Every test first needs the seed account logged in and the home screen showing.
        MainActivity main = loggedInHome().get();
        main.findViewById(R.id.view_map).performClick();
        // The map view is attached later, and mapView returns null until then, so it serves as the
        // wait condition.
        HostApp.idleUntil(() -> mapView(main) != null);
        Fragment map = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(map instanceof MapwizeFragment);
        MWZMapView view = mapView(main);
        assertNotNull(view);
        // tap Maison Lin (shop 101) on the ground floor
        tapAt(view, 45.76045, 4.86025);
        HostApp.idleUntil(() -> ((TextView) main.findViewById(R.id.details_box_text)).length() > 0);
        assertEquals("Maison Lin", ((TextView) main.findViewById(R.id.details_box_text)).getText().toString());
        // the box slides up into the window, with its height
        View box = main.findViewById(R.id.details_box);
        // Lets the box's slide-up finish by advancing the main looper 1 s before checking that the
        // whole box is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(HostApp.shownWhole(box));

        box.performClick();
        Intent shop = null;
        // The shop start may only come after pending work runs. So this tries up to 20 times,
        // letting work run on each pass and taking the next recorded activity until one appears.
        for (int i = 0; i < 20 && shop == null; i++) {
            // The condition is already true, so this call is used only for its idling.
            HostApp.idleUntil(() -> true);
            shop = shadowOf(main).getNextStartedActivity();
        }
        assertNotNull(shop);
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop's light parcelable must carry id 101, the place that was tapped.
        assertEquals(101, ((ShopLight) shop.getParcelableExtra(ShopActivity.SHOP_LIGHT_KEY)).getId());
    }

    @Test
    public void mapFromAShopOpensOnItsPlace() throws Exception {
        loggedInHome();
        // Opens shop 103 by id alone. The test expects the shop screen to load the rest itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopActivity.class).putExtra(ShopActivity.SHOP_LIGHT_ID_KEY, 103);
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
        // The map button is in the bottom bar, so the test waits for the bar to be visible.
        HostApp.idleUntil(() -> shop.findViewById(R.id.layout_bottom_bar).getVisibility() == View.VISIBLE);
        shop.findViewById(R.id.image_button_map).performClick();
        Intent mapIntent = shadowOf(shop).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), mapIntent.getComponent().getClassName());

        // Robolectric only recorded MapActivity, so it is built here from that intent.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, mapIntent).setup().get();
        HostApp.idleUntil(() -> mapView(map) != null);
        MWZMapView view = mapView(map);
        assertNotNull(view);
        // the map opens on Belle Peau's entrance (the edge of its box), on its floor: a tap just
        // below the middle lands in it
        layOut(view);
        // The centre of 480 by 640 is (240, 320), so y = 340 is 20 px below it, which is inside
        // the shop's box when the map centres on its entrance.
        tap(view, 240, 340);
        HostApp.idleUntil(() -> ((TextView) map.findViewById(R.id.details_box_text)).length() > 0);
        assertEquals("Belle Peau", ((TextView) map.findViewById(R.id.details_box_text)).getText().toString());
    }

    @Test
    public void aTurnedMapScreenShowsOneMap() throws Exception {
        loggedInHome();
        // Builds MapActivity directly from its own intent builder, with a selected place id of 0.
        ActivityController<MapActivity> map = Robolectric.buildActivity(MapActivity.class,
                MapActivity.buildWithParamsWithPoiIdSelected(RuntimeEnvironment.getApplication(), 0)).setup();
        HostApp.idleUntil(() -> mapView(map.get()) != null);
        // recreate destroys and rebuilds the activity, as a screen turn would.
        map.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int maps = 0;
        // Counts the MapwizeFragment instances. A restored fragment plus a newly added one would
        // count 2.
        for (Fragment f : map.get().getSupportFragmentManager().getFragments()) {
            maps += f instanceof MapwizeFragment ? 1 : 0;
        }
        assertEquals(1, maps);
    }

    /**
     * Returns null while the mwzview container is missing or empty, otherwise casts its first
     * child to MWZMapView, so callers can poll it.
     */
    static MWZMapView mapView(android.app.Activity activity) {
        ViewGroup box = activity.findViewById(R.id.mwzview);
        return box == null || box.getChildCount() == 0 ? null : (MWZMapView) box.getChildAt(0);
    }

    /** Centres the map on the point, as a user's drag would, then taps the middle of the map. */
    static void tapAt(MWZMapView view, double latitude, double longitude) {
        // Centres the map on the point at zoom level 19.
        view.centerOnCoordinates(new io.mapwize.mapwize.MWZCoordinate(latitude, longitude), 19);
        // Sets the bottom margin to 0, since the tap below must land on the view's exact middle.
        view.setBottomMargin(0);
        layOut(view);
        // (240, 320) is the middle of the 480 by 640 layout.
        tap(view, 240, 320);
    }

    static void layOut(View view) {
        // Exact measure specs give the view a known 480 by 640 size, so pixel coordinates for taps
        // are predictable.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 640);
    }

    static void tap(View view, float x, float y) {
        // Both events share one down time, and the up event comes 50 ms later at the same point,
        // so the view gets a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A cold start with the mall server's seed account stored, up to the home screen. */
    static ActivityController<MainActivity> loggedInHome() throws Exception {
        // Reads the first entry of the stub accounts file, found relative to the working
        // directory. The file must hold a JSON array whose first object has email and password.
        JsonObject account = new JsonParser().parse(new String(Files.readAllBytes(
                new File("stubs/localserver/data/accounts.json").toPath()), StandardCharsets.UTF_8))
                .getAsJsonArray().get(0).getAsJsonObject();
        User stored = new User();
        stored.setMail(account.get("email").getAsString());
        stored.setPassword(account.get("password").getAsString());
        stored.setTypeMailPassword();
        // Marks the stored user ready for auto-login, so the app can sign in at start without any
        // screen input.
        stored.setReadyForAutoLogin(true);
        // commit writes the preferences at once, so the state is stored before MainActivity reads
        // it.
        RuntimeEnvironment.getApplication().getSharedPreferences("AccountManagerStorage", Context.MODE_PRIVATE)
                .edit().putString("AccountManagerSTATE", new Gson().toJson(stored)).commit();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The test expects MainActivity to start the splash activity first, and builds it from
        // that intent so the login runs.
        Intent splash = shadowOf(main.get()).getNextStartedActivity();
        Robolectric.buildActivity(SplashActivity.class, splash).setup();
        Intent load;
        // Takes started services in order and skips any that are not DataHandlerService, stopping
        // at the first one that is, or when none remain.
        do {
            load = shadowOf(main.get().getApplication()).getNextStartedService();
        } while (load != null && !DataHandlerService.class.getName().equals(load.getComponent().getClassName()));
        // Robolectric does not run started services, so the data load is run here by creating the
        // service and handling its intent directly.
        Robolectric.buildIntentService(DataHandlerService.class, load).create().handleIntent();
        // The home fragment in the container shows that login and the data load have finished.
        assertTrue(HostApp.idleUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment));
        return main;
    }
}
