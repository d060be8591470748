/*
 * Robolectric tests of how GoPlayActivity launches against the local loyalty server started by
 * GoPlayHost. Each test builds the activity from goPlayIntent, drives the looper with awaitTrue,
 * and checks which fragment fills the content area, which dialogs show, and what the server holds
 * afterwards, read through GoLoyalCore's web API. Server-side conditions, such as a refused app
 * version, are set up by restarting the server from an edited seed or by stopping it. The login
 * helper at the end reports the outcome as "ok" or as the error code, so a test can prove that an
 * account does or does not exist.
 */
package se.melterel.goloyalcore.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.UpdateActivity;
import se.melterel.goloyalcore.goplay.start.LoadingFragment;
import se.melterel.goloyalcore.goplay.start.StartFragment;
import se.melterel.goloyalcore.models.CustomerInfo;
import se.melterel.goloyalcore.models.LoginBody;
import se.melterel.goloyalcore.responses.LoginResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.Preferences;

/** Opening GoPlay: theme, login, registration of a new customer, theme change and forced update. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class GoPlayLaunchTest extends GoPlayHost {

    @Test
    public void loadingScreenUntilTheThemeIsLoadedThenLogin() throws Exception {
        // Only create runs and the looper is not idled, so the loading state can be inspected
        // before any server answer is handled.
        ActivityController<GoPlayActivity> controller = Robolectric.buildActivity(GoPlayActivity.class, goPlayIntent(USER, PASSWORD)).create();
        GoPlayActivity activity = controller.get();
        // Commits the transaction queued during create, so current finds the loading fragment.
        activity.getSupportFragmentManager().executePendingTransactions();

        // While the theme loads: the loading screen, a spinner naming the product, the plain toolbar.
        assertTrue(current(activity) instanceof LoadingFragment);
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        assertEquals(activity.getString(R.string.goplay_loading, "GoPlay"), shadowOf(spinner).getMessage().toString());
        // Before the theme arrives, the toolbar uses the library's primary colour.
        assertEquals(ContextCompat.getColor(activity, R.color.goPlayPrimary), ((ColorDrawable) activity.mToolBar.getBackground()).getColor());

        // The rest of the lifecycle runs, and awaitTrue then lets the theme and login answers
        // arrive.
        controller.start().resume().visible();
        awaitTrue(() -> current(activity) instanceof StartFragment);
        assertTrue(GoPlay.getInstance().isThemeLoaded());
        assertFalse(spinner.isShowing());
        // Once the theme is applied, the toolbar background colour is 0, fully transparent.
        assertEquals(0, ((ColorDrawable) activity.mToolBar.getBackground()).getColor());
        // A session is stored for the user once the login succeeds.
        assertNotNull(GoPlay.getInstance().sessionIdForUser(USER));
    }

    @Test
    public void theSavedSessionIsUsedWithoutLoggingIn() throws Exception {
        // The first launch logs in; its session is read before the second launch with a wrong
        // password.
        openStartScreen().finish();
        String session = GoPlay.getInstance().sessionIdForUser(USER);

        // The password no longer matters: the saved session opens GoPlay.
        GoPlayActivity again = Robolectric.buildActivity(GoPlayActivity.class, goPlayIntent(USER, "wrong")).setup().get();
        awaitTrue(() -> current(again) instanceof StartFragment);
        // A login with the wrong password would fail, so the start screen plus the same session id
        // shows that the saved session was reused.
        assertEquals(session, GoLoyalCore.getInstance().getSessionId());
    }

    @Test
    public void anUnknownCustomerIsRegisteredFromAnAnonymousOne() throws Exception {
        // No account exists for this email in the seed, so the launch takes the registration path.
        GoPlayActivity activity = Robolectric.buildActivity(GoPlayActivity.class, goPlayIntent("new@example.com", "pw")).setup().get();
        awaitTrue(() -> current(activity) instanceof StartFragment);

        // The server now holds the account with the app's profile; the anonymous id is spent.
        assertEquals("", Preferences.getAnonymousId());
        // A successful login proves the account now exists; it also stores the session, so
        // getProfile below runs as the new customer.
        assertEquals("ok", login("new@example.com", "pw"));
        List<se.melterel.goloyalcore.models.Customer> me = new ArrayList<>();
        GoLoyalCore.getInstance().getWebApi().getProfile(callback(me));
        awaitTrue(() -> !me.isEmpty());
        // The last name comes from the CustomerInfo in the intent, which shows that the profile
        // sent at registration reached the server.
        assertEquals("Berg", me.get(0).getLastName());
    }

    @Test
    public void aRegistrationTheServerRefusesIsShownOnTheLoadingScreen() throws Exception {
        Intent intent = goPlayIntent("new@example.com", "pw");
        CustomerInfo noLastName = customer("new@example.com");
        // A customer without a last name replaces the complete one under arg_customer_info, so the
        // registration that follows is refused by the server.
        noLastName.setLastName(null);
        intent.putExtra("arg_customer_info", noLastName);
        GoPlayActivity activity = Robolectric.buildActivity(GoPlayActivity.class, intent).setup().get();

        // The error is a framework DialogFragment tagged dialog, on the platform fragment manager
        // rather than the support one that holds the screens.
        awaitTrue(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null);
        Dialog error = ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertTrue(texts(error.getWindow().getDecorView()).contains("lastname is required"));
        assertTrue(current(activity) instanceof LoadingFragment);
        // A 401 on login shows that the refused registration created no account.
        assertEquals("401", login("new@example.com", "pw"));
    }

    @Test
    public void aThemeThatCannotBeLoadedStopsTheLaunch() throws Exception {
        // With the server down, the theme request fails.
        server.stop(0);
        GoPlayActivity activity = Robolectric.buildActivity(GoPlayActivity.class, goPlayIntent(USER, PASSWORD)).setup().get();
        awaitTrue(() -> activity.getFragmentManager().findFragmentByTag("dialog") != null);
        Dialog error = ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
        // The message is formatted with the product name from the config.
        assertTrue(texts(error.getWindow().getDecorView()).contains(activity.getString(R.string.goplay_error_unavailable, "GoPlay")));
        assertTrue(current(activity) instanceof LoadingFragment);

        // A version that the server no longer takes: the update prompt, whose button opens the store.
        restartServer(seed -> seed.addProperty("min_version", "9.0.0"));
        // The restart brings the stopped server back with a higher minimum version; this launch
        // ends at the update prompt instead of the error.
        GoPlayActivity old = Robolectric.buildActivity(GoPlayActivity.class, goPlayIntent(USER, PASSWORD)).setup().get();
        awaitTrue(() -> old.getFragmentManager().findFragmentByTag("dialog_update") != null);
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog)
                ((android.app.DialogFragment) old.getFragmentManager().findFragmentByTag("dialog_update")).getDialog();
        // The positive button starts the store page for this package and finishes the activity.
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        awaitTrue(old::isFinishing);
        assertEquals("market://details?id=" + old.getPackageName(), shadowOf(old).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewThemeOnTheServerReloadsTheThemeAndRestartsGoPlay() throws Exception {
        GoPlayActivity activity = openStartScreen();
        // The hash the server sent is kept for the final check; a different local hash makes the
        // next server answer look like a new theme.
        String serverHash = GoPlay.getInstance().theme.getHash();
        GoPlay.getInstance().theme.setHash("the theme before");

        // Opening the rewards makes a server request; with the hashes differing, GoPlay restarts
        // itself instead of showing the rewards.
        activity.findViewById(R.id.goplay_start_my_bonuses_button).performClick();
        awaitTrue(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoPlayActivity.class.getName(), restart.getComponent().getClassName());
        // CLEAR_TOP brings the restart over the existing instance, and the theme is marked
        // unloaded so the restarted activity fetches it again.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(GoPlay.getInstance().isThemeLoaded());

        GoPlayActivity restarted = Robolectric.buildActivity(GoPlayActivity.class, restart).setup().get();
        awaitTrue(() -> current(restarted) instanceof StartFragment);
        // After the reload, the local hash matches the server's again.
        assertEquals(serverHash, GoPlay.getInstance().theme.getHash());
    }

    @Test
    public void aVersionTheServerNoLongerTakesOpensTheUpdateScreen() throws Exception {
        GoPlayActivity activity = openStartScreen();
        // The minimum version is raised after the start screen is shown, so the check happens on a
        // later request rather than at launch.
        restartServer(seed -> seed.addProperty("min_version", "9.0.0"));

        activity.findViewById(R.id.goplay_start_my_bonuses_button).performClick();
        awaitTrue(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent update = shadowOf(activity).getNextStartedActivity();
        // Here a separate UpdateActivity is started, whereas at launch the prompt shows over
        // GoPlay itself.
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());

        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, update).setup().get();
        // The prompt is read right after setup without awaitTrue, so it has to be added during the
        // activity's start-up.
        Dialog prompt = ((android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog_update")).getDialog();
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(screen.getString(R.string.goplay_version_check_fail_update)));
    }

    // ---------------------------------------------------------------------------------------

    private String login(String user, String password) throws Exception {
        // Logs in through the web API and returns "ok" or the error code as text; on success the
        // session is set on GoLoyalCore, so later API calls run as this user.
        final List<String> result = new ArrayList<>();
        GoLoyalCore.getInstance().getWebApi().logIn(new LoginBody(user, password), new ResponseCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                GoLoyalCore.getInstance().setSessionId(response.getSessionId());
                result.add("ok");
            }

            @Override
            public void onError(int code, String msg) {
                result.add(String.valueOf(code));
            }
        });
        awaitTrue(() -> !result.isEmpty());
        return result.get(0);
    }
}
