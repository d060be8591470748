/*
 * Tests the home screen's band for the external app against the local mall server. installStepin
 * fakes that app by registering its package and, when given an answer, a broadcast receiver that
 * replies to the app's request. startLinked instead links an account directly through the account
 * manager. Each test then clicks through the band and the content fragments, waiting with
 * HostApp.idleUntil for views and fragments to appear. Afterwards it checks the user held by the
 * session manager. The helpers visible, asksToLink, shown and text read views without failing
 * while those views are not yet there.
 */
package fr.zenrevan.chorus.stepin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinGiftFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinNoAccountFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinShopListFragment;
import fr.zenrevan.chorus.model.StepinData;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Stepin: linking the account through the Stepin app, its screens from the user's data, unlinking. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class StepinTest {

    /**
     * The account address the fake app answers with; the linking test expects the reloaded user to
     * carry exactly this value.
     */
    private static final String STEPIN_EMAIL = "anna.walks@example.com";

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall");

    /** The Stepin app's part: installed, and answering the app's CHECK_EMAIL request with its account. */
    private static void installStepin(String answer) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo stepin = new PackageInfo();
        stepin.packageName = "com.cosm.stepin";
        shadowOf(app.getPackageManager()).installPackage(stepin);
        if (answer != null) {
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent request) {
                    // The reply goes to whatever action the request names in its "action" extra,
                    // and carries the answer as "result".
                    context.sendBroadcast(new Intent(request.getStringExtra("action")).putExtra("result", answer));
                }
            }, new IntentFilter(StepinReceiver.STEPIN_ACTION));
        }
    }

    private static View band(ActivityController<MainActivity> main) {
        return main.get().findViewById(R.id.container_stepin);
    }

    /** Starts at home with the Stepin app answering with the given account; returns the band once it asks to link. */
    private static View bandAskingToLink(String stepinAnswer) throws Exception {
        installStepin(stepinAnswer);
        View band = band(HostApp.startAtHome());
        assertTrue(HostApp.idleUntil(() -> asksToLink(band)));
        return band;
    }

    /**
     * The prepare frame is visible while a link is under way, as the timeout test shows. Asking to
     * link therefore needs that frame hidden as well as the login frame shown.
     */
    private static boolean asksToLink(View band) {
        return visible(band, R.id.stepin_login_frame) && !visible(band, R.id.prepare_frame);
    }

    /**
     * A missing view counts as not visible instead of throwing, so waits can begin before the
     * band's layout exists.
     */
    private static boolean visible(View band, int id) {
        View view = band.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    @Test
    public void linkingAsksTheStepinAppThenLinksItsAccountOnTheServer() throws Exception {
        View band = bandAskingToLink(STEPIN_EMAIL);

        band.findViewById(R.id.stepin_account_frame_button).performClick();
        assertTrue(HostApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with the positive button lets the link go ahead; the counter then shows 50
        // steps for the linked account.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TextView steps = band.findViewById(R.id.stepin_account_frame_steps_counter);
        assertTrue(HostApp.idleUntil(() -> "50 STEPS".equals(steps.getText().toString())));
        assertTrue(visible(band, R.id.stepin_steps_frame));
        // the server now holds the link: the user reloaded from it carries the Stepin account
        StepinData data = App.getApplication().getSessionManager().getUserStat().getStepinData();
        assertEquals(STEPIN_EMAIL, data.getUser().getEmail());
    }

    @Test
    public void closingTheLinkQuestionWithBackLetsTheBandAskAgain() throws Exception {
        View band = bandAskingToLink(STEPIN_EMAIL);

        band.findViewById(R.id.stepin_account_frame_button).performClick();
        assertTrue(HostApp.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // cancel() closes the dialog the way the back key does, without either button, and the
        // band must then return to asking.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertTrue(HostApp.idleUntil(() -> asksToLink(band)));
    }

    @Test
    public void withNoAnswerFromTheStepinAppTheLinkTimesOutAndTheBandAsksAgain() throws Exception {
        View band = bandAskingToLink(null);

        band.findViewById(R.id.stepin_account_frame_button).performClick();
        // idle runs only tasks already due, so the prepare frame is checked before any delayed
        // timeout can fire.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(band, R.id.prepare_frame));

        // Advancing the clock by ten seconds lets the delayed link wait expire. The band then asks
        // again, and no account was stored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(HostApp.idleUntil(() -> asksToLink(band)));
        assertTrue(App.getApplication().getSessionManager().getUserStat().getStepinData().getUser().isEmpty());
    }

    @Test
    public void aLinkedAccountShowsItsStepsTheProposedGiftAndWhereToWinSteps() throws Exception {
        // The package is installed but silent, because the account is linked by startLinked, not
        // by a broadcast reply.
        installStepin(null);
        ActivityController<MainActivity> main = startLinked();
        View band = band(main);
        // On a linked band the same button opens the full screen for the account instead of the
        // link dialog.
        band.findViewById(R.id.stepin_account_frame_button).performClick();
        View screen = shown(main, StepinFragment.class);
        assertEquals("50", ((TextView) screen.findViewById(R.id.points_textView)).getText().toString());

        screen.findViewById(R.id.leftBottomButton).performClick();
        View gift = shown(main, StepinGiftFragment.class);
        assertTrue(HostApp.idleUntil(() -> "100 steps".equals(text(gift, R.id.price_text_view))));
        // The 50 still needed is the 100-step price less the 50 steps the account holds.
        assertEquals("Encore 50 steps pour ce cadeau", text(gift, R.id.main_text_view));

        gift.findViewById(R.id.link_text_view).performClick();
        View shops = shown(main, StepinShopListFragment.class);
        ListView list = shops.findViewById(R.id.list_view);
        // The adapter is null until the shop list arrives, hence the null check inside the wait.
        assertTrue(HostApp.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Maison Lin", text(row, R.id.name));
        assertEquals("20", text(row, R.id.steps_to_win));
        assertEquals("50", text(shops, R.id.steps_counter));
        // with an account, a shop opens it in the Stepin app
        row.performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        Intent stepinApp = shadowOf(main.get()).getNextStartedActivity();
        assertEquals("stepin://app/stores/s101", stepinApp.getDataString());

        // Back from the shop list returns to the gift screen, not to home.
        shops.findViewById(R.id.back_button).performClick();
        shown(main, StepinGiftFragment.class);
    }

    @Test
    public void withoutTheStepinAppTheBandPresentsStepinWithTheWelcomeOffer() throws Exception {
        // No package is installed here, so the band shows the no-account frame instead of asking
        // to link.
        ActivityController<MainActivity> main = HostApp.startAtHome();
        View band = band(main);
        assertTrue(HostApp.idleUntil(() -> visible(band, R.id.stepin_no_account_frame)));

        band.findViewById(R.id.stepin_no_account_frame_button).performClick();
        View screen = shown(main, StepinNoAccountFragment.class);
        assertTrue(HostApp.idleUntil(() -> text(screen, R.id.stepin_bottom_text2).equals("Code promo : TILLEULS")));
        assertEquals("2. Gagnez 50 steps avec le code TILLEULS", text(screen, R.id.text2));

        screen.findViewById(R.id.download_stepin_button).performClick();
        // The download button opens the market page for the same package name that installStepin
        // registers in the other tests.
        assertEquals("market://details?id=com.cosm.stepin", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void unlinkingFromTheStepinScreenUnlinksOnTheServerAndTheBandAsksToLinkAgain() throws Exception {
        installStepin(null);
        ActivityController<MainActivity> main = startLinked();
        View band = band(main);
        band.findViewById(R.id.stepin_account_frame_button).performClick();
        View screen = shown(main, StepinFragment.class);

        screen.findViewById(R.id.disconnect).performClick();
        // The disconnect ends on the home fragment. The band is looked up again because that home
        // screen has views of its own.
        assertTrue(HostApp.idleUntil(() -> main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment));
        View home = band(main);
        assertTrue(HostApp.idleUntil(() -> asksToLink(home)));
        // the user reloaded from the server has no Stepin account any more
        assertTrue(App.getApplication().getSessionManager().getUserStat().getStepinData().getUser().isEmpty());
    }

    @Test
    public void anUnlinkThatCannotReachTheServerShowsTheStepinScreenAgain() throws Exception {
        installStepin(null);
        ActivityController<MainActivity> main = startLinked();
        band(main).findViewById(R.id.stepin_account_frame_button).performClick();
        View screen = shown(main, StepinFragment.class);

        // With the servers stopped the unlink request fails. The screen must hide its progress and
        // show the disconnect button again rather than stay busy.
        servers.stop();
        screen.findViewById(R.id.disconnect).performClick();
        assertTrue(HostApp.idleUntil(() -> !visible(screen, R.id.progress) && visible(screen, R.id.disconnect)));
    }

    @Test
    public void aStepinScreenRestoredAndClosedBeforeItShowsClosesCleanly() throws Exception {
        installStepin(null);
        ActivityController<MainActivity> main = startLinked();
        band(main).findViewById(R.id.stepin_account_frame_button).performClick();
        shown(main, StepinFragment.class);

        // Saves the state while the screen is shown, recreates an activity from that state and
        // destroys it at once; the test passes as long as none of this throws.
        Bundle state = new Bundle();
        main.saveInstanceState(state);
        Robolectric.buildActivity(MainActivity.class).create(state).destroy();
    }

    /** At home with the account already linked (through the app's account manager), the band showing its steps. */
    private static ActivityController<MainActivity> startLinked() throws Exception {
        ActivityController<MainActivity> main = HostApp.startAtHome();
        // A one-element array lets the subscriber lambda set the flag, which a captured local
        // variable could not be.
        boolean[] linked = {false};
        App.getApplication().getAccountManager().linkWithStepIn(STEPIN_EMAIL).subscribe(status -> linked[0] = true);
        assertTrue(HostApp.idleUntil(() -> linked[0]));
        // The pause and resume cycle lets the band, drawn before the link existed, refresh from
        // the linked user. The wait then needs both the steps frame and the account frame.
        main.pause().resume();
        View band = band(main);
        assertTrue(HostApp.idleUntil(() -> visible(band, R.id.stepin_steps_frame) && visible(band, R.id.stepin_account_frame)));
        return main;
    }

    /** The content fragment once it is of this class, its view. */
    private static View shown(ActivityController<MainActivity> main, Class<? extends Fragment> screen) throws Exception {
        // The same array approach lets the wait's lambda keep the fragment it found, so that
        // fragment's view can be returned after the wait.
        Fragment[] content = new Fragment[1];
        assertTrue(HostApp.idleUntil(() -> screen.isInstance(content[0] = main.get().getSupportFragmentManager()
                .findFragmentById(R.id.container)) && content[0].getView() != null));
        return content[0].getView();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
