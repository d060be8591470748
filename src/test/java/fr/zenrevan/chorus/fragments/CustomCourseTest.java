/*
 * Checks the shopping course against the mall and files servers. The server's copy of the course
 * is read by preference(), which fetches the user's info with the session token and returns one
 * preference string. The tests poll it until an id appears or disappears. Elements are added by
 * opening their screen the way a deep link does and clicking the add button. The course tabs are
 * then read as id lists through idsOf, and a shop checked in edit mode is removed from the list
 * and from the server. A second test registers a fresh account and expects the empty view and its
 * text.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.light.ShopLight;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shopping course: a new account's, empty; the account's course (shop 103, deal 301) taken up at login, a shop, a deal
 * and a catalog added from their screens, listed, and one removed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CustomCourseTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void elementsAddedFromTheirScreensAreListedAndARemovedShopLeavesTheServer() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        // The token is read once and reused for every server read below.
        String token = App.getApplication().getSessionManager().getUserStat().getToken();
        addFromItsScreen(main, "SHOP", "102");
        // Adding is asynchronous, so the server's preference string is polled until it lists shop
        // 102.
        assertTrue(HostApp.idleUntil(() -> preference(token, "wishlist_shops").contains("102")));
        // the account's course, taken up at login, is sent back with the added shop
        assertTrue(preference(token, "wishlist_shops").contains("103"));
        assertTrue(preference(token, "wishlist_deals").contains("301"));
        // A deal and a catalog go through the same helper. Each is confirmed on the server before
        // the next step.
        addFromItsScreen(main, "DEAL", "302");
        assertTrue(HostApp.idleUntil(() -> preference(token, "wishlist_deals").contains("302")));
        addFromItsScreen(main, "CATALOG", "401");
        assertTrue(HostApp.idleUntil(() -> preference(token, "wishlist_catalogs").contains("401")));

        HostApp.openFromDrawer(main, R.id.text_view_custom_course, CustomCourseTabHostFragment.class);
        // The course tabs are child fragments of the host in R.id.container, so they are looked up
        // through its child fragment manager.
        List<Fragment> tabs = main.getSupportFragmentManager().findFragmentById(R.id.container)
                .getChildFragmentManager().getFragments();
        Fragment shopsTab = tab(tabs, CustomCourseShopsListFragment.class);
        ListView shops = (ListView) shopsTab.getView().findViewById(android.R.id.list);
        // the account's shop (103), the shop, and the shops of the deal (104) and of the catalog (101)
        assertEquals("101,102,103,104,", idsOf(shops));
        // Only membership is checked for deals and catalogs. Their order is not asserted.
        String deals = idsOf((AbsListView) tab(tabs, CustomCourseGoodDealsListFragment.class).getView().findViewById(android.R.id.list));
        assertTrue(deals.contains("301") && deals.contains("302"));
        assertTrue(idsOf((AbsListView) tab(tabs, CustomCourseCatalogsListFragment.class).getView().findViewById(R.id.grid_view)).contains("401"));

        // edit: the shop is checked, and ending the selection removes it here and on the server
        assertTrue(shadowOf(main).clickMenuItem(R.id.edit));
        assertEquals(AbsListView.CHOICE_MODE_MULTIPLE, shops.getChoiceMode());
        int rouge = -1;
        // The shop is found by title rather than by position, so the list's order does not matter.
        // If several rows match, the last one is kept.
        for (int i = 0; i < shops.getAdapter().getCount(); i++) {
            if ("Atelier Rouge".equals(((ShopLight) shops.getAdapter().getItem(i)).getTitle())) {
                rouge = i;
            }
        }
        shops.setItemChecked(rouge, true);
        ((CustomCourseShopsListFragment) shopsTab).onMultipleItemSelectionStop();
        assertEquals("101,103,104,", idsOf(shops));
        assertTrue(HostApp.idleUntil(() -> !preference(token, "wishlist_shops").contains("102")));
    }

    @Test
    public void anEmptyCourseShowsItsTitleAndText() throws Exception {
        // a new account, with nothing in its course
        HostApp.mallGet("users/register/appli_android_2?p=%7B%22email%22:%22eve@example.com%22,%22password%22:%22pw1234%22%7D");
        // The account registered just above, through a p parameter that carries the credentials as
        // URL-encoded JSON, is remembered so the cold start logs in as that new user.
        HostApp.rememberLogin("eve@example.com", "pw1234");
        MainActivity main = HostApp.coldStartLoggedIn().get();
        View course = HostApp.openFromDrawer(main, R.id.text_view_custom_course, CustomCourseTabHostFragment.class);
        assertEquals(View.VISIBLE, course.findViewById(R.id.layout_empty_view).getVisibility());
        // The empty text is loaded into a WebView with loadDataWithBaseURL, and the shadow keeps
        // the data it was last given.
        String shown = shadowOf((WebView) course.findViewById(R.id.webview_empty)).getLastLoadDataWithBaseURL().data;
        // The shown HTML is passed as the assertion's message, so a failure prints it.
        assertTrue(shown, shown.contains(main.getString(R.string.empty_custom_course_title)) && shown.contains("<br>Ils apparaîtront ici."));
    }

    /** Opens the element's screen as the app opens a deep link, and taps its add-to-course button. */
    private static void addFromItsScreen(MainActivity main, String type, String id) throws Exception {
        main.openDeepLink(new DeepLink(type, id));
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The test waits until the add button has a listener. A click before then would do
        // nothing.
        assertTrue(HostApp.idleUntil(() -> activity.findViewById(R.id.image_button_add_to_course).hasOnClickListeners()));
        activity.findViewById(R.id.image_button_add_to_course).performClick();
    }

    private static Fragment tab(List<Fragment> tabs, Class<?> type) {
        for (Fragment tab : tabs) {
            if (type.isInstance(tab)) {
                return tab;
            }
        }
        // Fails with the missing type and the fragments that were present, rather than returning
        // null.
        throw new AssertionError(type + " not in " + tabs);
    }

    private static String idsOf(AbsListView list) throws Exception {
        // Waits for a non-empty adapter. An emptied list therefore fails this check and cannot be
        // read with idsOf.
        assertTrue(HostApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's id is followed by a comma, so ids 101 and 103 give "101,103,", including
            // the trailing comma that the expected strings above contain.
            ids.append(((fr.zenrevan.chorus.interfaces.Identifiable) list.getAdapter().getItem(i)).getId()).append(',');
        }
        return ids.toString();
    }

    private static String preference(String token, String key) {
        // Any failure, such as a request error, a missing key or another JSON shape, yields "".
        // The contains checks that poll this value then simply read as false and keep waiting.
        try {
            return HostApp.mallGet("users/getInfos/" + token + "/appli_android_2?p=%7B%7D").getAsJsonObject("content")
                    .getAsJsonObject("user").getAsJsonObject("preferences").get(key).getAsString();
        } catch (Exception e) {
            return "";
        }
    }
}
