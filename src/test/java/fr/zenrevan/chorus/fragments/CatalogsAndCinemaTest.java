/*
 * Exercises the catalog and cinema screens against the local mall, files and cinema servers,
 * starting from a logged-in home. Robolectric only records the activities an app starts. Each test
 * therefore pops the next started intent from the shadow, checks its component, and builds that
 * activity itself. The first test opens a catalog from the grid and expects its PDF to be
 * rendered. The second feeds CatalogActivity a catalog whose PDF is gone and expects it to close
 * with the expired toast. The third follows a film from the list to its page, and its trailer to
 * the player.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.VideoView;

import com.artifex.mupdfdemo.MuPDFReaderView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CatalogActivity;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.MovieActivity;
import fr.zenrevan.chorus.activities.VideoActivity;
import fr.zenrevan.chorus.model.light.CatalogLight;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Catalogs (CatalogActivity and its PDF) and the cinema, from the drawer, against the local servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CatalogsAndCinemaTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files", "cinema");

    @Test
    public void aCatalogOfTheListOpensAndShowsItsDownloadedPdf() throws Exception {
        MainActivity main = HostApp.loggedInHome().get();
        GridView grid = HostApp.openFromDrawer(main, R.id.text_view_catalogs, CatalogsListFragment.class)
                .findViewById(R.id.grid_view);
        // The grid fills asynchronously. idleUntil returns whether the condition became true, so
        // the test fails here if the catalogs never load.
        assertTrue(HostApp.idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
        // Clicks position 0 without a view. The activity it starts is read from main's shadow just
        // below.
        grid.performItemClick(null, 0, 0);

        // getNextStartedActivity removes the intent it returns, so each call sees only the
        // activities started since the previous one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CatalogActivity.class.getName(), intent.getComponent().getClassName());
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();
        ViewGroup pdf = catalog.findViewById(R.id.pdf_view_container);
        // The container stays empty until the downloaded PDF has been handed to a reader view.
        assertTrue(HostApp.idleUntil(() -> pdf.getChildCount() > 0));
        MuPDFReaderView reader = (MuPDFReaderView) pdf.getChildAt(0);
        // A reader with children has laid out at least one page.
        assertTrue(reader.getChildCount() > 0);
        // The title shown must be the one carried by the CatalogLight extra that the grid put in
        // the intent.
        assertEquals(((CatalogLight) intent.getParcelableExtra(CatalogActivity.CATALOG_LIGHT_KEY)).getTitle(),
                ((TextView) catalog.findViewById(R.id.text_view_title)).getText().toString());
    }

    @Test
    public void aCatalogWhosePdfWasRemovedShowsTheExpiredMessageAndCloses() throws Exception {
        HostApp.loggedInHome();
        CatalogLight expired = new CatalogLight();
        // Builds the catalog by hand from JSON with a single item. Its PDF URL points at
        // catalog_2019.pdf on the files server, which the test expects to be missing.
        expired.parse(new JSONObject("{\"id\":\"499\",\"items\":[{\"title\":\"Soldes 2019\","
                + "\"pdf\":\"http://localhost:8084/files/catalog_2019.pdf\"}]}"), 0);
        Intent intent = new Intent(App.getAppContext(), CatalogActivity.class)
                .putExtra(CatalogActivity.CATALOG_LIGHT_KEY, expired);
        CatalogActivity catalog = Robolectric.buildActivity(CatalogActivity.class, intent).setup().get();

        // RoboSpice retries a failed request three times, 2.5 s apart
        for (int i = 0; i < 4 && !catalog.isFinishing(); i++) {
            // Each wait stops at the first sign of finishing. With up to four rounds, one for the
            // first request and one for each retry, the loop can outlast the 3 × 2.5 s = 7.5 s of
            // retry delay.
            HostApp.idleUntil(catalog::isFinishing);
        }
        assertTrue(catalog.isFinishing());
        // The toast may appear only after finishing has started, so it gets its own wait.
        HostApp.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(catalog.getString(R.string.expired_catalog), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCinemaListsTheFilmsOfTheCinemaServerAFilmOpensItsPageAndItsTrailerThePlayer() throws Exception {
        MainActivity main = HostApp.loggedInHome().get();
        ListView list = HostApp.openFromDrawer(main, R.id.text_view_cinema, MoviesListFragment.class)
                .findViewById(android.R.id.list);
        // the cinema's header row, then the films
        assertTrue(HostApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
        // Position 1 is the first film, because position 0 holds the cinema's header row.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Le Grand Voyage", ((TextView) row.findViewById(R.id.text_view_title)).getText().toString());

        list.performItemClick(row, 1, 0);
        // The film's page is started from main, so its intent is popped from main's shadow.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), intent.getComponent().getClassName());
        MovieActivity movie = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        assertEquals("Le Grand Voyage", ((TextView) movie.findViewById(R.id.text_view_title)).getText().toString());
        // its shows, one row each: version, then times
        TableRow show = (TableRow) ((TableLayout) movie.findViewById(R.id.table_layout_schedules)).getChildAt(0);
        // The version cell is trimmed because its text may carry padding. The times cell on the
        // next line is compared exactly.
        assertEquals("VF", ((TextView) show.getChildAt(0)).getText().toString().trim());
        assertEquals("14h00 - 17h30 - 20h45", ((TextView) show.getChildAt(1)).getText().toString());

        // The trailer button sits on the list row, not on the film page. VideoActivity is
        // therefore popped from main's shadow as well.
        row.findViewById(R.id.button_trailer).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // The VideoView's shadow records the URI set on it, which must be the trailer file served
        // by the files server.
        assertEquals("http://localhost:8084/files/film_voyage_trailer.mp4",
                shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }
}
