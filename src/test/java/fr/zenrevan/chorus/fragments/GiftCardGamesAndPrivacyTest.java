/*
 * Exercises four screens against the mall, files and giftcard servers: the gift card, the games
 * page, the privacy text and the CGU screen. The gift card test covers three inputs, then leaves
 * the result with Back and reopens the form from the drawer. The games test follows the single
 * game to its web page. It then scans the JSON under the stub data and bundle folders and requests
 * every files-server URL they name, each of which must answer 200. The last two tests check the
 * HTML template of the privacy and CGU texts, and that recreating the CGU screen does not add its
 * content twice.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CGUActivity;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.WebViewActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The gift card against the gift-card server, the games and the privacy and CGU texts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class GiftCardGamesAndPrivacyTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files", "giftcard");

    @Test
    public void aKnownGiftCardShowsItsBalanceAndValidityAnUnknownOneTheServersErrorAnEmptyOneTheHint() throws Exception {
        MainActivity main = HostApp.loggedInHome().get();
        View screen = HostApp.openFromDrawer(main, R.id.text_view_present_card, PresentCardFragment.class);
        EditText number = screen.findViewById(android.R.id.edit);
        View send = screen.findViewById(android.R.id.button1);

        number.setText("");
        send.performClick();
        // No wait is used here, so the hint toast must be shown during the click itself, before
        // any request.
        assertEquals(main.getString(R.string.present_card_hint), ShadowToast.getTextOfLatestToast());

        number.setText("5555000011");
        send.performClick();
        // The toast text for an unknown card comes from the server's answer, and it arrives
        // asynchronously.
        assertTrue(HostApp.idleUntil(() -> "Unknown card 5555000011".equals(ShadowToast.getTextOfLatestToast())));
        // A refused card must leave the result container empty.
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.present_card_result_container));

        number.setText("1234567890");
        send.performClick();
        assertTrue(HostApp.idleUntil(() ->
                main.getSupportFragmentManager().findFragmentById(R.id.present_card_result_container) instanceof PresentCardResultFragment));
        String result = ((TextView) main.getSupportFragmentManager().findFragmentById(R.id.present_card_result_container)
                .getView().findViewById(R.id.text_view_description)).getText().toString();
        // The result text is passed as the message, so a failure shows which of the balance or the
        // validity date is missing.
        assertTrue(result, result.contains("25.00") && result.contains("31/12/2030"));

        // Back returns to the form; the screen opened again from the drawer still answers
        main.onBackPressed();
        HostApp.idleUntil(() -> true);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.present_card_result_container));
        // The form instance is kept so the next wait can tell when the drawer has replaced it with
        // a new one.
        android.support.v4.app.Fragment form = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(form instanceof PresentCardFragment);
        main.findViewById(R.id.text_view_present_card).performClick();
        // Comparing by identity makes this pass only once a new fragment sits in the container, so
        // the request below is sent from the reopened screen.
        assertTrue(HostApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) != form));
        View again = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((EditText) again.findViewById(android.R.id.edit)).setText("1234567890");
        again.findViewById(android.R.id.button1).performClick();
        // The reopened form must still reach the result container with its own request.
        assertTrue(HostApp.idleUntil(() ->
                main.getSupportFragmentManager().findFragmentById(R.id.present_card_result_container) instanceof PresentCardResultFragment));
    }

    @Test
    public void aGameOfTheCentreShowsItsPictureAndOpensItsPageWithTheUsersId() throws Exception {
        MainActivity main = HostApp.loggedInHome().get();
        ViewGroup games = HostApp.openFromDrawer(main, R.id.text_view_games, GamesFragment.class).findViewById(R.id.games_container);
        // The centre's data lists one game, and its row is the container's only child.
        assertEquals(1, games.getChildCount());
        // Child 1 of the game's row is its picture.
        ImageView picture = (ImageView) ((ViewGroup) games.getChildAt(0)).getChildAt(1);
        // The picture loads asynchronously. It counts as loaded once it is a BitmapDrawable.
        assertTrue(HostApp.idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable));
        games.getChildAt(0).performClick();

        // peekNextStartedActivity waits without removing the intent, so getNextStartedActivity on
        // the next line still finds it.
        assertTrue(HostApp.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The game's URL gets the logged-in user's id appended as user_id.
        String url = "http://localhost:8084/files/jeu_printemps.html?user_id="
                + App.getApplication().getSessionManager().getUserStat().getUserID();
        assertEquals(url, page.getStringExtra(WebViewActivity.URL_KEY));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        // The WebView is the first child of the activity's content view, and its shadow records
        // the last URL it loaded.
        assertEquals(url, shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

        // every file that the servers' data and the centre's data name is served
        List<Path> data = Files.walk(Paths.get("stubs/localserver/data")).collect(Collectors.toList());
        // Both paths are relative, so they resolve against the directory the tests run from.
        data.addAll(Files.walk(Paths.get("src/main/bundle")).collect(Collectors.toList()));
        for (Path json : data) {
            // Only .json files are read. Any other file is matched against an empty string and
            // yields no URL.
            Matcher named = Pattern.compile("http://localhost:8084/files/[^\"]+").matcher(
                    json.toString().endsWith(".json") ? new String(Files.readAllBytes(json), StandardCharsets.UTF_8) : "");
            while (named.find()) {
                // Each named URL is requested for real. The URL is the assertion's message, so a
                // failure names the file that is not served.
                assertEquals(named.group(), 200, ((HttpURLConnection) new URL(named.group()).openConnection()).getResponseCode());
            }
        }
    }

    @Test
    public void privacyFromTheDrawerAndTheCguScreenShowTheCentresTextsInTheTemplate() throws Exception {
        MainActivity main = HostApp.loggedInHome().get();
        WebView privacy = HostApp.openFromDrawer(main, R.id.text_view_privacy, CGUFragment.class).findViewById(R.id.cgu_container);
        String html = shadowOf(privacy).getLastLoadDataWithBaseURL().data;
        // The privacy text must come wrapped in the HTML template, which starts with a doctype,
        // and carry the centre's heading.
        assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("<h1>Confidentialité</h1>"));

        // The CGU screen is built from the intent that buildWithParams returns, and it must show
        // the terms heading in the same template.
        CGUActivity cgu = Robolectric.buildActivity(CGUActivity.class, CGUActivity.buildWithParams(main, 2, null)).setup().get();
        WebView terms = cgu.findViewById(R.id.cgu_container);
        assertNotNull(terms);
        html = shadowOf(terms).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.startsWith("<!DOCTYPE html>") && html.contains("<h1>Conditions générales</h1>"));
    }

    @Test
    public void theCguScreenRecreatedShowsItsTermsOnce() throws Exception {
        MainActivity main = HostApp.coldStart().get();
        ActivityController<CGUActivity> cgu = Robolectric.buildActivity(CGUActivity.class, CGUActivity.buildWithParams(main, 2, null)).setup();
        // recreate destroys and rebuilds the activity. The container must still hold one child,
        // not a second copy of the terms.
        cgu.recreate();
        assertEquals(1, ((ViewGroup) cgu.get().findViewById(R.id.container)).getChildCount());
    }
}
