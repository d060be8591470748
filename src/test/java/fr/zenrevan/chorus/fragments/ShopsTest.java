/*
 * Robolectric tests of the shops and restaurants screens opened from the drawer. Each test starts
 * the app at home, opens a tab host fragment into MainActivity's container and reaches its child
 * fragments through the child fragment manager. The lists fill asynchronously, so every test polls
 * its adapter before reading it. Clicks are checked through the next started activity; a shop's
 * page is then built from that intent. wishlistShops reads the user's preferences back from the
 * mall server, so the effect of adding a shop is checked on the server and not only in the app.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.GoodDealRectoActivity;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.light.ShopLight;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The shops: the drawer's shops (by category, A to Z) and restaurants screens, a shop's page with its details, a shop kept for the user. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ShopsTest {

    /**
     * Both servers: "mall" for the data and getContentInfo, "files" for the media.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void aShopChosenFromTheAToZListShowsItsDetailsAndIsKeptOnTheServer() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        // openFromDrawer returns once the shops tab host shows; its tabs are its child fragments.
        HostApp.openFromDrawer(main, R.id.text_view_shops, ShopsTabHostFragment.class);

        // the A-Z tab lists the centre's shops
        AlphabeticalOrderedShopsListFragment az = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments()) {
            // The A-Z tab is found by type among the host's children; if absent, az stays null and
            // the next line throws.
            if (f instanceof AlphabeticalOrderedShopsListFragment) {
                az = (AlphabeticalOrderedShopsListFragment) f;
            }
        }
        ListView list = (ListView) az.getView().findViewById(android.R.id.list);
        assertTrue(HostApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        ListAdapter adapter = list.getAdapter();
        // -1 until the row titled "Maison Lin" is found; a missing shop makes the click fail.
        int lin = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if ("Maison Lin".equals(((ShopLight) adapter.getItem(i)).getTitle())) {
                lin = i;
            }
            // no row claims a catalog that its shop doesn't have
            assertTrue(((ShopLight) adapter.getItem(i)).hasCatalogs()
                    || adapter.getView(i, null, list).findViewById(R.id.view_catalogs).getVisibility() != View.VISIBLE);
        }
        // The position is used as the id as well; the row view comes from the adapter.
        list.performItemClick(adapter.getView(lin, null, list), lin, lin);

        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), open.getComponent().getClassName());
        // setup brings the shop's page to resume, which starts the server load polled below.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class, open).setup().get();
        // the shop's text and hours come from the server's getContentInfo
        assertTrue(HostApp.idleUntil(() -> shop.findViewById(R.id.text_view_opening_hours_details) != null
                && ((TextView) shop.findViewById(R.id.text_view_opening_hours_details)).getText().length() > 0));
        // The hours text is compared exactly, once the poll has seen it non-empty.
        assertEquals("Lundi - samedi : 10h - 20h",
                ((TextView) shop.findViewById(R.id.text_view_opening_hours_details)).getText().toString());
        // the hours and the access under their headings
        assertEquals(shop.getString(R.string.opening_hours),
                ((TextView) shop.findViewById(R.id.text_view_opening_hours_title)).getText().toString());
        assertEquals(shop.getString(R.string.access_map),
                ((TextView) shop.findViewById(R.id.text_view_access_title)).getText().toString());
        assertEquals("Mode femme et homme en lin.",
                ((TextView) shop.findViewById(R.id.text_view_brand_details)).getText().toString());
        // beside its information, the shop's deals, news and catalogs each have a tab
        android.support.v4.view.PagerAdapter pages = ((android.support.v4.view.ViewPager) shop.findViewById(R.id.view_pager)).getAdapter();
        // Four pages: information, then the deals, news and catalogs tabs, with catalogs last at
        // index 3.
        assertEquals(4, pages.getCount());
        assertEquals(shop.getString(R.string.menu_catalogs), pages.getPageTitle(3).toString());

        // kept for the shopping course: the preferences reach the server
        shop.findViewById(R.id.image_button_add_to_course).performClick();
        String token = App.getApplication().getSessionManager().getUserStat().getToken();
        // The server is read in a poll until the shop id "101" appears in the stored preferences,
        // since the update is sent in the background.
        assertTrue(HostApp.idleUntil(() -> wishlistShops(token).contains("101")));
    }

    @Test
    public void theByCategoryTabGroupsTheShoppingShopsUnderTheirCategories() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        HostApp.openFromDrawer(main, R.id.text_view_shops, ShopsTabHostFragment.class);
        // The by-category tab is the host's first child fragment.
        android.support.v4.app.Fragment byCategory = main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments().get(0);
        ExpandableListView list = (ExpandableListView) byCategory.getView().findViewById(android.R.id.list);
        assertTrue(HostApp.idleUntil(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 0));

        // third-level shopping categories, sorted, each with its shops sorted; restaurants and services stay out
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        StringBuilder groups = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // Each group is written as its title, a colon, a space before each shop and a
            // semicolon, so the whole grouping fits one string comparison.
            groups.append(((Category) adapter.getGroup(g)).getTitle()).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                groups.append(' ').append(((ShopLight) adapter.getChild(g, c)).getTitle());
            }
            groups.append(';');
        }
        // Atelier Rouge is listed under two categories; restaurants and services are absent from
        // the grouping.
        assertEquals("Accessoires: Atelier Rouge;Prêt-à-porter: Atelier Rouge Maison Lin;Soins: Belle Peau;", groups.toString());

        // a shop in a category opens its page
        list.expandGroup(1);
        // Child 1 of group 1 is Maison Lin under Prêt-à-porter; the packed position is converted
        // to the flat list position that the click needs.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void aDealUsedWhileTheCategoriesTabShowsRefreshesTheDealsTab() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        HostApp.openFromDrawer(main, R.id.text_view_shops, ShopsTabHostFragment.class);
        android.support.v4.app.Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // the first tab (categories) shows when a deal's screen comes back with the deal used
        host.onActivityResult(GoodDealRectoActivity.ON_BACK_LIST_DEALS_SHOPS, android.app.Activity.RESULT_OK, new Intent().putExtra("dealUsed", true));
        // After the refresh the pager stays on the first tab, the categories.
        assertEquals(0, ((android.support.v4.view.ViewPager) host.getView().findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void theRestaurantsScreenListsOnlyTheRestaurants() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        HostApp.openFromDrawer(main, R.id.text_view_restaurants, RestaurantsTabHostFragment.class);
        AlphabeticalOrderedShopsListFragment restaurants = (AlphabeticalOrderedShopsListFragment) main
                .getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments().get(0);
        ListView list = (ListView) restaurants.getView().findViewById(android.R.id.list);
        assertTrue(HostApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        // A TreeSet sorts the titles and drops duplicates, so the check does not depend on list
        // order.
        java.util.Set<String> titles = new java.util.TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((ShopLight) list.getAdapter().getItem(i)).getTitle());
        }
        // Only the two restaurants may appear; shops from other categories must be absent.
        assertEquals("[Le Petit Four, Noodle Bar]", titles.toString());
    }

    /**
     * Package-private and static, so any test of the package can read the server's wishlist for a
     * token.
     */
    static String wishlistShops(String token) {
        try {
            // The JSON is walked from content through user and preferences to wishlist_shops, read
            // as a single string.
            return HostApp.mallGet("users/getInfos/" + token + "/appli_android_2?p=%7B%7D").getAsJsonObject("content")
                    .getAsJsonObject("user").getAsJsonObject("preferences").get("wishlist_shops").getAsString();
        } catch (Exception e) {
            // Any failure, such as a missing field or a refused call, gives an empty string, so a
            // polling caller keeps waiting instead of throwing.
            return "";
        }
    }
}
