/*
 * Robolectric test of the events and news lists opened from the drawer, and of the news pages they
 * open. listOf opens a NewsListFragment from a drawer entry and waits for its adapter to fill.
 * positionOf finds a row by news id. open clicks a row, checks that a NewsActivity intent was
 * started and builds that activity from the intent. The test then polls each page until its
 * content, page counter or play button appears.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.NewsActivity;
import fr.zenrevan.chorus.model.light.NewsLight;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** News and events: the drawer's two lists and a news page with its pages and related shops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class NewsTest {

    /**
     * Both named local servers are needed: "mall" for the data and "files" for media such as the
     * video page.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void eventsListOnlyTheCentreEventsAndANewsShowsItsPagesAndShops() throws Exception {
        // startAtHome returns a controller; get gives the running MainActivity that every helper
        // below uses.
        MainActivity main = HostApp.startAtHome().get();

        // the events entry shows: the data has an events category (PARAM_EventsCatId) with news in it
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_view_events).getVisibility());
        ListView eventsList = listOf(main, R.id.text_view_events);
        // Exactly one of the three news items is an event, so the events list must hold one row.
        assertEquals(1, eventsList.getAdapter().getCount());
        NewsActivity concert = open(main, eventsList, 0);
        // The related shops are added to the grid after loading, so the test polls for the single
        // shop view.
        assertTrue(HostApp.idleUntil(() -> ((ViewGroup) concert.findViewById(R.id.grid_layout)).getChildCount() == 1));
        assertEquals("Terrasse, niveau 1", ((TextView) concert.findViewById(R.id.text_view_where)).getText().toString());

        // the news list holds all three; the linen week's page comes from getContentInfo
        ListView newsList = listOf(main, R.id.text_view_news);
        assertEquals(3, newsList.getAdapter().getCount());
        // The linen week is found by its news id, 201, not by position, because the list order is
        // not fixed by the test.
        NewsActivity linen = open(main, newsList, positionOf(newsList, 201));
        assertTrue(HostApp.idleUntil(() -> "La collection".equals(
                ((TextView) linen.findViewById(R.id.text_view_caption_title)).getText().toString())));
        // "1/1" means one page out of one for this news.
        assertEquals("1/1", ((TextView) linen.findViewById(R.id.text_view_page_number)).getText().toString());

        // a video news: once its picture is in, play opens the video's page
        NewsActivity video = open(main, newsList, positionOf(newsList, 203));
        // The play button stays hidden until the picture has loaded, so polling for VISIBLE is the
        // wait for the image.
        assertTrue(HostApp.idleUntil(() -> video.findViewById(R.id.image_view_play).getVisibility() == View.VISIBLE));
        video.findViewById(R.id.image_view_play).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The video is opened as an ACTION_VIEW intent on a URL served by the local "files"
        // server, not played inside the app.
        assertEquals("http://localhost:8084/files/video_defile.html", play.getDataString());
    }

    private static int positionOf(ListView list, int newsId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NewsLight) list.getAdapter().getItem(i)).getId() == newsId) {
                return i;
            }
        }
        // -1 when no row has the id, which then makes open fail on an invalid position.
        return -1;
    }

    private static ListView listOf(MainActivity main, int entryId) throws Exception {
        ListView list = (ListView) HostApp.openFromDrawer(main, entryId, NewsListFragment.class).findViewById(android.R.id.list);
        // The list fills asynchronously; a non-null adapter with at least one row is the ready
        // signal.
        assertTrue(HostApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return list;
    }

    private static NewsActivity open(MainActivity main, ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // performItemClick needs a row view, so one is built from the adapter, and the position is
        // passed as the id too.
        list.performItemClick(adapter.getView(position, null, list), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the whole lifecycle up to resume, so the activity starts loading its content
        // right away.
        return Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
    }

    @Test
    public void aNewsNotYetParsedCanBeHashed() {
        // Two fresh, unparsed NewsLight objects must hash without throwing and give equal hashes.
        assertEquals(new NewsLight().hashCode(), new NewsLight().hashCode());
    }
}
