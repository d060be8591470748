/*
 * Robolectric tests for a map itinerary, each built on helpers from the other map tests. A tap on
 * the map picks the destination and the itinerary button is clicked. Each activity that is started
 * only for its result gets built by hand from its recorded intent, and each result is passed back
 * with receiveResult, the way the framework would on finish. The first test picks its start
 * through the search screen. The other two use the user's reported position as the start, either
 * reported again within its 3 s life or left to expire. Each test then checks the main screen's
 * itinerary header.
 */
package fr.zenrevan.chorus.map;

import static fr.zenrevan.chorus.map.MapScreenTest.mapView;
import static fr.zenrevan.chorus.map.MapScreenTest.tapAt;
import static fr.zenrevan.chorus.map.MapPositionTest.allowLocation;
import static fr.zenrevan.chorus.map.MapPositionTest.putTheUserAt;
import static fr.zenrevan.chorus.map.MapSearchTest.mapFromTheDrawer;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.map.mapwize.MapwizeItineraryActivity;
import fr.zenrevan.chorus.map.mapwize.MapwizeSearchActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** An itinerary from one place to another, computed from the venue's ways. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MapItineraryTest {

    /**
     * This rule uses the mall and files servers, not the loyalty server.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void anItineraryFromNoodleBarToMaisonLinShowsItsStepsAndDistance() throws Exception {
        // The map is opened from the drawer through a shared helper in MapSearchTest.
        MainActivity main = mapFromTheDrawer();
        // Maison Lin's box, then the itinerary button: Maison Lin is the destination
        tapAt(mapView(main), 45.76045, 4.86025);
        // Text in the details box shows that the tap selected a place, which the itinerary button
        // needs as its destination.
        HostApp.idleUntil(() -> ((TextView) main.findViewById(R.id.details_box_text)).length() > 0);
        main.findViewById(R.id.action_itineraire_button).performClick();
        // Robolectric only records a started activity. Peeking reads that intent and leaves it in
        // the queue.
        Intent itineraryIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(MapwizeItineraryActivity.class.getName(), itineraryIntent.getComponent().getClassName());
        MapwizeItineraryActivity itinerary = Robolectric.buildActivity(MapwizeItineraryActivity.class, itineraryIntent).setup().get();
        ListView rows = itinerary.findViewById(R.id.list_view);
        // Under Robolectric a ListView has no children until this call. It makes the rows exist so
        // getChildAt can reach them: row 0 is the start, row 1 the destination and row 2 the
        // action row.
        shadowOf(rows).populateItems();
        assertEquals("Maison Lin", ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());

        // the start: Noodle Bar, found by the search
        rows.getChildAt(0).findViewById(R.id.text).performClick();
        // A click on the start row asks for a place through the search activity, started for a
        // result.
        Intent searchIntent = shadowOf(itinerary).peekNextStartedActivityForResult().intent;
        assertEquals(MapwizeSearchActivity.class.getName(), searchIntent.getComponent().getClassName());
        MapwizeSearchActivity search = Robolectric.buildActivity(MapwizeSearchActivity.class, searchIntent).setup().get();
        ((EditText) search.findViewById(R.id.autocomplet_text)).setText("nood");
        ListView found = search.findViewById(R.id.list_autocomplete);
        // Autocomplete results arrive later, so this waits until the text "nood" has matched
        // exactly one place.
        HostApp.idleUntil(() -> found.getAdapter().getCount() == 1);
        // Clicking position 0 with a null view picks that single match and sets the search
        // activity's result.
        found.performItemClick(null, 0, 0);
        // Passes the search result back to the itinerary screen, so its start becomes the chosen
        // place.
        shadowOf(itinerary).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        // The rows are populated again so the new start shows in row 0.
        shadowOf(rows).populateItems();
        assertEquals("Noodle Bar", ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());

        View go = rows.getChildAt(2).findViewById(R.id.action);
        // With both ends now set, the test expects the action row's button to be enabled.
        assertTrue(go.isEnabled());
        go.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(itinerary).getResultCode());
        // Passes the itinerary screen's result back to main, where the route is then computed and
        // drawn.
        shadowOf(main).receiveResult(itineraryIntent, Activity.RESULT_OK, shadowOf(itinerary).getResultIntent());
        HostApp.idleUntil(() -> main.findViewById(R.id.itiheader_box).getVisibility() == View.VISIBLE);

        // Noodle Bar (level 1) to the escalator, down, to Maison Lin (level 0): about 55 m
        assertEquals(View.VISIBLE, main.findViewById(R.id.itiheader_box).getVisibility());
        assertEquals("Maison Lin", ((TextView) main.findViewById(R.id.itiheader_next)).getText().toString());
        // The step count is shown as "78 pas". Here about 55 m gives 78 steps, and the next test's
        // about 66 m gives 94, so both are close to 0.7 m a step.
        assertEquals("78 pas", ((TextView) main.findViewById(R.id.pascalories_pas)).getText().toString());
        assertEquals("2 calories", ((TextView) main.findViewById(R.id.pascalories_calories)).getText().toString());
    }

    @Test
    public void anItineraryFromTheUsersPositionStartsWhereTheUserIs() throws Exception {
        // false: the position is reported again within its 3 s life, so it is still held when main
        // receives the result.
        MainActivity main = itineraryToMaisonLinFromTheUsersPosition(false);
        HostApp.idleUntil(() -> main.findViewById(R.id.itiheader_box).getVisibility() == View.VISIBLE);
        // from Noodle Bar's middle (level 1): about 66 m
        assertEquals("Maison Lin", ((TextView) main.findViewById(R.id.itiheader_next)).getText().toString());
        assertEquals("94 pas", ((TextView) main.findViewById(R.id.pascalories_pas)).getText().toString());
    }

    @Test
    public void anItineraryFromAPositionLostMeanwhileAsksForAStart() throws Exception {
        // true: no new report arrives for over 3 s, so main has no start when the result comes.
        MainActivity main = itineraryToMaisonLinFromTheUsersPosition(true);
        // The latest alert dialog is the one shown when main finds no start position.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals(main.getString(R.string.mwz_iti_nostart), shadowOf(error).getMessage().toString());
        // With no start, no itinerary is drawn, and its header stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.itiheader_box).getVisibility());
    }

    /** A position is kept 3 s (wall clock) after its last report: the source reports again, or falls silent. */
    private static MainActivity itineraryToMaisonLinFromTheUsersPosition(boolean lost) throws Exception {
        // Location access must be granted before the map opens so that reported positions are
        // taken.
        allowLocation();
        MainActivity main = mapFromTheDrawer();
        tapAt(mapView(main), 45.76045, 4.86025);
        HostApp.idleUntil(() -> ((TextView) main.findViewById(R.id.details_box_text)).length() > 0);
        // The start is inside the start shop's area on level 1, given as altitude 5 m by the
        // helper.
        putTheUserAt(45.76015, 4.86075, 1);
        // The locate-me action shows once a position is held, so after this the itinerary has a
        // position to start from.
        HostApp.idleUntil(() -> main.findViewById(R.id.action_melocaliser).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.action_itineraire_button).performClick();
        Intent itineraryIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        MapwizeItineraryActivity itinerary = Robolectric.buildActivity(MapwizeItineraryActivity.class, itineraryIntent).setup().get();
        ListView rows = itinerary.findViewById(R.id.list_view);
        shadowOf(rows).populateItems();
        // With a position held, the start row defaults to the "my position" label instead of a
        // place.
        assertEquals(main.getString(R.string.mwz_iti_maposition), ((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString());
        rows.getChildAt(2).findViewById(R.id.action).performClick();
        if (lost) {
            // The 3 s limit runs on the wall clock, and advancing only the looper's clock would
            // not pass it. So this sleeps in real time: 3100 ms, 100 ms past the limit.
            Thread.sleep(3100);
        } else {
            // Advances the main looper by 1 s and runs its due tasks. A fresh report then arrives
            // well inside the 3 s window.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            putTheUserAt(45.76015, 4.86075, 1);
            // Runs the work posted by the new report before the result is delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Main gets the result only after the wait, so it sees the position as either still held
        // or expired.
        shadowOf(main).receiveResult(itineraryIntent, Activity.RESULT_OK, shadowOf(itinerary).getResultIntent());
        return main;
    }
}
