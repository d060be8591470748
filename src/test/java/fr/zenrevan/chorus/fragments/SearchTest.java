/*
 * Robolectric test of the search in MainActivity's top bar. The query is typed into the SearchView
 * of the options menu, and the results are read from MainActivity's SearchFragment. Row 0 of the
 * list is a header built from a format string with the query in place of "%@"; the result rows
 * follow it, so the first result is at position 1.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.SearchView;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.ShopActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The top bar's search over the centre's shops, deals, news and catalogs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class SearchTest {

    /**
     * "files" is declared alongside "mall", as in the other tests of the package that load
     * pictures.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void searchFindsShopsDealsAndNewsByTextAndShowsItsEmptyStateWithoutMatch() throws Exception {
        MainActivity main = HostApp.startAtHome().get();
        // The search field is the action view of the menu's search item, reached through the
        // activity's shadow.
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();
        SearchFragment results = main.getSearchFragment();

        // false means the query is only typed, not submitted, so the results must come from
        // filtering as the user types.
        search.setQuery("lin", false);
        assertTrue(HostApp.idleUntil(results::isVisible));
        // The titles are read from each row's title view, so a match is checked as the user would
        // see it.
        List<String> titles = titles(results.getListAdapter());
        assertTrue(titles.toString(), titles.contains("Maison Lin"));
        assertTrue(titles.toString(), titles.contains("-20 % sur le lin"));
        assertTrue(titles.toString(), titles.contains("Semaine du lin"));
        // The header text is the format string with "%@" replaced by the query, here giving "lin"
        // in the success header.
        assertEquals(main.getString(R.string.search_succeed_header).replace("%@", "lin"), header(results));

        // the first result is the shop: its tap opens the shop's page
        results.getListView().performItemClick(null, 1, 0);
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(101, shop.getIntExtra("shop_light_id_key", 0));

        search.setQuery("zzz", false);
        // A query with no match leaves the adapter empty while a failure header still shows.
        assertEquals(0, results.getListAdapter().getCount());
        assertEquals(main.getString(R.string.search_failed_header).replace("%@", "zzz"), header(results));
    }

    private static List<String> titles(ListAdapter adapter) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated with no parent, which is enough to read its title text.
            titles.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.text_view_title)).getText().toString());
        }
        return titles;
    }

    private static String header(SearchFragment results) {
        // The header is the list's view at position 0 and is read as a TextView.
        return ((TextView) results.getListView().getAdapter().getView(0, null, results.getListView())).getText().toString();
    }
}
