/*
 * Robolectric tests of My space, driven through the app's own screens. Every test first calls
 * mySpaceAccount, which stores the activity controller in mMain; content, awaitToast and the
 * started-activity checks read that controller, so they only work after it. Input is simulated
 * with type and performClick. Results are checked on screen through the latest toast, or on the
 * server by calling ApiManager directly through await, which runs the call on the io scheduler and
 * idles until a value or an error arrives. Two tests end the session, one with a refused token and
 * one with disconnectUser, and both expect the opening screen and an empty user stat.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CGUActivity;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.starting.OpeningActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.ApiManager;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Single;

import java.time.Duration;
import io.reactivex.schedulers.Schedulers;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** My space (drawer): the shops tab, profile and newsletters, password, terms; and the end of the session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class MySpaceTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall");

    /**
     * Null until mySpaceAccount runs; each test builds its own activity, so nothing is shared
     * between tests.
     */
    private ActivityController<MainActivity> mMain;

    @Test
    public void editedProfileAndNewslettersAreSavedOnTheServer() throws Exception {
        // The form must be filled only after mySpaceAccount has seen the e-mail field populated,
        // or the loaded user data could overwrite the typed name.
        View account = mySpaceAccount().getView();
        type(account, R.id.edit_text_first_name, "Annie");
        account.findViewById(R.id.checked_text_view_accept_receive_center_sms).performClick();
        // Waiting for the success toast before the server read ensures the update call has
        // completed and the check does not race it.
        account.findViewById(R.id.button_confirm).performClick();
        awaitToast(R.string.update_succeeded);

        String token = App.getApplication().getSessionManager().getUserStat().getToken();
        // The ApiManager is given a supplier that returns the session token, so getUser reads the
        // account as the logged-in user rather than through the app's screens.
        User saved = await(new ApiManager(() -> token).getUser());
        assertEquals("Annie", saved.getFirstName());
        assertTrue(saved.getReceiveSms());
        // The newsletter box is never clicked in this test, so this expects the flag to come back
        // true after the save as well.
        assertTrue(saved.getReceiveNewsletter());
    }

    @Test
    public void theShopsTabShowsItsLegendAndEveryCategoryOnScreen() throws Exception {
        mySpaceAccount();
        // A one-element array, because the lambda below cannot assign a local variable but can
        // write into an array slot.
        ViewGroup[] rows = new ViewGroup[1];
        assertTrue(HostApp.idleUntil(() -> {
            for (Fragment tab : content().getChildFragmentManager().getFragments()) {
                if (tab instanceof FavoritesCategoriesFragment) {
                    rows[0] = (ViewGroup) tab.getView();
                }
            }
            // More than two children is the sign that the categories have been added, not just the
            // fixed rows of the tab.
            return rows[0] != null && rows[0].getChildCount() > 2;
        }));
        // Idling the main looper one more second lets delayed posts and layout passes run before
        // any row is measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 0; i < rows[0].getChildCount(); i++) {
            // The row index is the failure message, so a partly hidden row is named in the report.
            assertTrue("row " + i, HostApp.shownWhole(rows[0].getChildAt(i)));
        }
    }

    /** The change password form, opened from the account tab of My space. */
    private View changePasswordForm() throws Exception {
        UserAccountFragment account = mySpaceAccount();
        account.getView().findViewById(R.id.button_change_pwd).performClick();
        Fragment host = account.getParentFragment();
        // The fragment transaction started by the click is asynchronous, so this polls until the
        // parent's container holds the change password fragment.
        assertTrue(HostApp.idleUntil(() -> host.getChildFragmentManager().findFragmentById(R.id.container)
                instanceof ChangePasswordFragment));
        return host.getChildFragmentManager().findFragmentById(R.id.container).getView();
    }

    @Test
    public void changePasswordRefusesAWrongOldOneThenTheOldOneStopsWorking() throws Exception {
        View form = changePasswordForm();
        type(form, R.id.old_pwd, "not-it");
        type(form, R.id.new_pwd, "fresh-one");
        type(form, R.id.new_pwd_confirm, "fresh-one");
        form.findViewById(R.id.button_validate).performClick();
        // The wrong old password must be refused with this toast, while the two new fields already
        // match.
        awaitToast(R.string.incorrect_password);

        // Only the old field is retyped; the new and confirm fields keep "fresh-one" from the
        // first attempt.
        type(form, R.id.old_pwd, "secret");
        form.findViewById(R.id.button_validate).performClick();
        awaitToast(R.string.update_succeeded);

        // A supplier that returns null acts as a client with no session, which is all that
        // loginUser needs.
        ApiManager api = new ApiManager(() -> null);
        // The old password is now refused and the new one logs in, which proves the change reached
        // the server and not just the form.
        assertEquals(ResponseStatus.INVALID_LOGIN_OR_PWD,
                await(api.loginUser("anna@example.com", "secret", null)).getStatus());
        assertEquals(ResponseStatus.LOGGED, await(api.loginUser("anna@example.com", "fresh-one", null)).getStatus());
    }

    @Test
    public void changePasswordAsksToFillAllThreeFields() throws Exception {
        View form = changePasswordForm();
        type(form, R.id.old_pwd, "secret");
        // Only the old password is filled and the two new fields stay empty, so validation must
        // stop before any server call.
        form.findViewById(R.id.button_validate).performClick();
        awaitToast(R.string.fill_edit_text);
    }

    @Test
    public void termsLinkOpensTheTermsOfTheCentre() throws Exception {
        mySpaceAccount().getView().findViewById(R.id.linkCGU1).performClick();
        // startedActivity builds the CGUActivity from the intent that MainActivity started; it
        // fails if no such activity was started.
        CGUActivity terms = HostApp.startedActivity(mMain.get(), CGUActivity.class).get();
        WebView content = terms.findViewById(R.id.cgu_container);
        // The terms are loaded as data into the WebView, so the shadow's last loadDataWithBaseURL
        // call holds the HTML that was shown.
        String shown = shadowOf(content).getLastLoadDataWithBaseURL().data;
        assertTrue(shown, shown.contains("Conditions générales"));
    }

    @Test
    public void aTokenTheServerRefusesEndsTheSessionAtTheOpeningScreen() throws Exception {
        View account = mySpaceAccount().getView();
        // the server has forgotten the session (as after its expiry)
        App.getApplication().getSessionManager().getUserStat().setToken("expired");
        // The save now carries the refused token, and the server's answer to it must drive the
        // whole logout.
        account.findViewById(R.id.button_confirm).performClick();

        assertNotNull(HostApp.startedActivity(mMain.get(), OpeningActivity.class));
        assertEquals(mMain.get().getString(R.string.disconnect), ShadowToast.getTextOfLatestToast());
        // The session manager's user stat must be emptied, not just the screen changed.
        assertTrue(App.getApplication().getSessionManager().getUserStat().isEmpty());
    }

    @Test
    public void aDisconnectedUserIsBackAtTheOpeningScreen() throws Exception {
        mySpaceAccount();
        // disconnectUser is called directly rather than through the UI, to show that MainActivity
        // reacts to a disconnect made anywhere.
        SharedPreferencesStorage.disconnectUser(false);

        assertNotNull(HostApp.startedActivity(mMain.get(), OpeningActivity.class));
        assertTrue(App.getApplication().getSessionManager().getUserStat().isEmpty());
    }

    /** The seed user, logged in at the start, in the account tab of My space (from the drawer). */
    private UserAccountFragment mySpaceAccount() throws Exception {
        mMain = HostApp.startAtHome();
        mMain.get().findViewById(R.id.text_view_my_space).performClick();
        UserAccountFragment[] account = new UserAccountFragment[1];
        assertTrue(HostApp.idleUntil(() -> {
            // Re-read on each poll, because the tab host and its children are created across
            // several looper passes.
            account[0] = accountTab();
            // The e-mail check makes sure that the user's data has been bound to the form, not
            // only that the view exists.
            return account[0] != null && account[0].getView() != null && "anna@example.com".equals(
                    ((EditText) account[0].getView().findViewById(R.id.edit_text_mail)).getText().toString());
        }));
        return account[0];
    }

    private UserAccountFragment accountTab() {
        // Before My space replaces the home content the container holds another fragment, so null
        // keeps idleUntil polling.
        if (!(content() instanceof MySpaceTabHostFragment)) {
            return null;
        }
        for (Fragment tab : content().getChildFragmentManager().getFragments()) {
            if (tab instanceof MySpaceContainerFragment) {
                Fragment child = tab.getChildFragmentManager().findFragmentById(R.id.container);
                // Only the first MySpaceContainerFragment is examined, and null is returned while
                // its container shows something other than the account form.
                return child instanceof UserAccountFragment ? (UserAccountFragment) child : null;
            }
        }
        return null;
    }

    /** A user taps a field, then types. */
    private static void type(View form, int field, String text) {
        EditText edit = form.findViewById(field);
        // Focusing first mirrors a user tapping the field before typing into it.
        edit.requestFocus();
        edit.setText(text);
    }

    private Fragment content() {
        return mMain.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void awaitToast(int text) throws InterruptedException {
        String expected = mMain.get().getString(text);
        // The comparison is with the latest toast only, so an older toast with the same text does
        // not satisfy a later wait.
        assertTrue(HostApp.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** What the server answers to one call of the app's API client. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Single<T> call) throws InterruptedException {
        Object[] result = new Object[1];
        // An error is stored in the same slot as a value, so the wait ends either way and the next
        // assertion reports the error's text.
        call.subscribeOn(Schedulers.io()).subscribe(r -> result[0] = r, e -> result[0] = e);
        assertTrue(HostApp.idleUntil(() -> result[0] != null));
        assertFalse(String.valueOf(result[0]), result[0] instanceof Throwable);
        // The cast is unchecked but matches the Single's type, because a Throwable has already
        // been ruled out.
        return (T) result[0];
    }
}
