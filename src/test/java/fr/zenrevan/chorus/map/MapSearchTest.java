/*
 * Drives the map's search from start to finish under Robolectric. The map is opened from the home
 * drawer, and the search action starts the search screen for a result. That screen is built by
 * hand from the captured intent, and its result is handed back to the map with receiveResult while
 * the main looper is advanced so the map can act on it. One test ticks a facet and checks that a
 * second search opens with it still ticked. It then types in the autocomplete, picks the single
 * match and taps the map to read the place's details. The other test checks the back button while
 * text is typed.
 */
package fr.zenrevan.chorus.map;

import static fr.zenrevan.chorus.map.MapScreenTest.layOut;
import static fr.zenrevan.chorus.map.MapScreenTest.loggedInHome;
import static fr.zenrevan.chorus.map.MapScreenTest.mapView;
import static fr.zenrevan.chorus.map.MapScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.map.mapwize.MapwizeSearchActivity;
import fr.zenrevan.chorus.map.mapwize.facet.FacetReference;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Searching the map: the search screen's autocomplete and facets, and the place it shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MapSearchTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void aPlaceFoundByTheSearchIsShownOnTheMap() throws Exception {
        MainActivity main = mapFromTheDrawer();
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.search, 0);
        // Robolectric does not launch started activities by itself, so the started intent is taken
        // here and the search screen is built from it directly.
        Intent facetsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MapwizeSearchActivity.class.getName(), facetsIntent.getComponent().getClassName());
        MapwizeSearchActivity facetsSearch = Robolectric.buildActivity(MapwizeSearchActivity.class, facetsIntent).setup().get();

        // the facets: the restaurants among them, ticked and applied
        ListView facets = facetsSearch.findViewById(R.id.list_facet);
        // -1 means "not found" until the loop matches the localised restaurant facet name. If two
        // facets match, the last one wins, and the assertion after the loop fails if none matched.
        int restaurants = -1;
        for (int i = 0; i < facets.getAdapter().getCount(); i++) {
            if (main.getString(R.string.mwz_facet_restaurant).equals(((FacetReference) facets.getAdapter().getItem(i)).name)) {
                restaurants = i;
            }
        }
        assertTrue(restaurants >= 0);
        // getView with a null convertView builds a fresh row for that position; clicking its
        // button ticks the restaurant facet before the screen applies it.
        facets.getAdapter().getView(restaurants, null, facets).findViewById(R.id.button).performClick();
        facetsSearch.findViewById(R.id.appliquer).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(facetsSearch).getResultCode());
        // Hands the search screen's result to the map as onActivityResult would receive it; the
        // one-second idle then runs what the map posts in reply.
        shadowOf(main).receiveResult(facetsIntent, Activity.RESULT_OK, shadowOf(facetsSearch).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the map holds the ticked facet: the search opens with it ticked
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.search, 0);
        // Unlike the first lookup, peek leaves the intent queued; this same intent is needed later
        // to route this search's result back.
        Intent searchIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        MapwizeSearchActivity search = Robolectric.buildActivity(MapwizeSearchActivity.class, searchIntent).setup().get();
        ListView facetsAgain = search.findViewById(R.id.list_facet);
        // The same position holds the restaurant facet, now ticked, so the tick travelled from the
        // map into the new search's intent.
        assertTrue(((FacetReference) facetsAgain.getAdapter().getItem(restaurants)).checked);

        // no place starts with this: the screen says so
        ((EditText) search.findViewById(R.id.autocomplet_text)).setText("zz");
        // With "zz" nothing matches, so the test waits for the no-result view rather than for a
        // list.
        HostApp.idleUntil(() -> search.findViewById(R.id.autocomplete_noresult).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, search.findViewById(R.id.autocomplete_noresult).getVisibility());

        ((EditText) search.findViewById(R.id.autocomplet_text)).setText("nood");
        ListView list = search.findViewById(R.id.list_autocomplete);
        // "nood" must match exactly one place; the wait ends once the list holds that single row.
        HostApp.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.text_view_title);
        assertEquals("Noodle Bar", title.getText().toString());
        // Picking row 0 with no view and id 0 is enough for the screen to finish with RESULT_OK,
        // as the next two checks confirm.
        list.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        shadowOf(main).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the map went to Noodle Bar's floor (1) and entrance: just below the middle is its box
        layOut(mapView(main));
        // The map view is laid out before the tap so that the point 240, 340 falls inside it. The
        // details box is filled asynchronously, hence the wait on its text.
        tap(mapView(main), 240, 340);
        HostApp.idleUntil(() -> ((TextView) main.findViewById(R.id.details_box_text)).length() > 0);
        assertEquals("Noodle Bar", ((TextView) main.findViewById(R.id.details_box_text)).getText().toString());
    }

    @Test
    public void theBackButtonWhileTypingClearsTheSearchInsteadOfLeaving() throws Exception {
        // Builds the search intent directly, with an empty list and the default placeholder, so no
        // map is involved.
        Intent intent = MapwizeSearchActivity.buildWithParams(org.robolectric.RuntimeEnvironment.getApplication(),
                new java.util.ArrayList<>(), null, false, null, false, R.string.mwz_search_placeholder);
        MapwizeSearchActivity search = Robolectric.buildActivity(MapwizeSearchActivity.class, intent).setup().get();
        EditText text = search.findViewById(R.id.autocomplet_text);
        // Focus plus text is the typing state in which back is expected to empty the field and
        // keep the screen open.
        text.requestFocus();
        text.setText("nood");
        search.findViewById(R.id.back).performClick();
        assertTrue(!search.isFinishing());
        assertEquals("", text.getText().toString());
    }

    /** The home screen, then the drawer's map entry, until the map is loaded. */
    static MainActivity mapFromTheDrawer() throws Exception {
        MainActivity main = loggedInHome().get();
        main.findViewById(R.id.view_map).performClick();
        assertTrue(HostApp.idleUntil(() -> {
            Menu menu = shadowOf(main).getOptionsMenu();
            return mapView(main) != null && menu != null && menu.findItem(R.id.search) != null && menu.findItem(R.id.search).isVisible();
        }));
        return main;
    }
}
