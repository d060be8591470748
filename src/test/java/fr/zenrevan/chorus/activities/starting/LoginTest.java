/*
 * Drives the app's login screens end to end in Robolectric, against the local servers that the
 * rule starts. Each test cold-starts MainActivity through openingScreen, which keeps the
 * controller in mMain so that homeShown can later inspect the main activity's container.
 * loginScreen then clicks the identify button to reach SimpleLoginActivity. Outcomes are read from
 * the latest toast, from which activities are finishing and from the session manager's user stats.
 * The Facebook tests put a token in a system property before clicking the Facebook button, and
 * forgetFacebookToken clears it after every test.
 */
package fr.zenrevan.chorus.activities.starting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.fragments.FavoritesCategoriesFragment;
import fr.zenrevan.chorus.fragments.HomeFragment;

import com.facebook.login.LoginManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Login from the opening screen: e-mail and password, Facebook, forgotten password. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class LoginTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall");

    /**
     * Set by openingScreen and read by homeShown, so homeShown only works in a test that has
     * called openingScreen.
     */
    private ActivityController<MainActivity> mMain;

    @After
    public void forgetFacebookToken() {
        // Without this, a Facebook token set by one test would still be present when the next test
        // clicks the Facebook button.
        System.clearProperty(LoginManager.TOKEN_PROPERTY);
    }

    @Test
    public void loginWithEmailAndPasswordShowsTheHomeScreen() throws Exception {
        OpeningActivity opening = openingScreen();
        SimpleLoginActivity login = loginScreen(opening);
        type(login, R.id.connect_mail, "anna@example.com");
        type(login, R.id.connect_password, "secret");
        login.findViewById(R.id.connect_validate).performClick();

        // Both the login screen and the opening screen finish, so a successful login closes the
        // whole opening flow and leaves MainActivity showing HomeFragment.
        assertTrue(HostApp.idleUntil(this::homeShown));
        assertTrue(login.isFinishing());
        assertTrue(opening.isFinishing());
        // The first name "Anna" can only come from the server's answer, which shows that the
        // session was filled in from the login response.
        assertEquals("Anna", App.getApplication().getSessionManager().getUserStat().getFirstName());
    }

    @Test
    public void loginFormChecksItsFieldsAndShowsAWrongPassword() throws Exception {
        SimpleLoginActivity login = loginScreen(openingScreen());
        type(login, R.id.connect_mail, "anna@example.com");
        // The password is still empty, so the form refuses before any request is sent; that is why
        // the toast is checked at once, without idling.
        login.findViewById(R.id.connect_validate).performClick();
        assertEquals(login.getString(R.string.fill_edit_text), ShadowToast.getTextOfLatestToast());

        type(login, R.id.connect_password, "wrong");
        login.findViewById(R.id.connect_validate).performClick();
        String wrong = login.getString(R.string.incorrect_password);
        // The wrong password is only known after the server answers, so the test waits for the
        // toast; the screen then stays open and no session token is stored.
        assertTrue(HostApp.idleUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(login.isFinishing());
        assertNull(App.getApplication().getSessionManager().getUserStat().getToken());
    }

    @Test
    public void facebookLoginOfAKnownUserShowsTheHomeScreen() throws Exception {
        // The Facebook button hands back this token; it belongs to an account the server already
        // knows, so the app goes straight to the home screen.
        System.setProperty(LoginManager.TOKEN_PROPERTY, "fb-token-anna");
        OpeningActivity opening = openingScreen();
        opening.findViewById(R.id.login_button).performClick();

        assertTrue(HostApp.idleUntil(this::homeShown));
        assertTrue(opening.isFinishing());
        assertEquals("anna@example.com", App.getApplication().getSessionManager().getUserStat().getMail());
    }

    @Test
    public void facebookLoginOfANewUserCreatesItsAccountFromThePrefilledForm() throws Exception {
        System.setProperty(LoginManager.TOKEN_PROPERTY, "fb-token-paul");
        OpeningActivity opening = openingScreen();
        opening.findViewById(R.id.login_button).performClick();

        // This token is unknown to the server, so the opening screen starts CreateAccountActivity
        // and passes it the token as an extra.
        CreateAccountActivity create = HostApp.startedActivity(opening, CreateAccountActivity.class).get();
        assertEquals("fb-token-paul", create.getIntent().getStringExtra(CreateAccountActivity.FACEBOOK_TOKEN));
        EditText mail = create.findViewById(R.id.create_mail);
        // The e-mail field is filled only after an asynchronous lookup, so the test waits for it;
        // the password field is hidden because a Facebook account has none.
        assertTrue(HostApp.idleUntil(() -> mail != null && "paul@example.com".equals(mail.getText().toString())));
        assertEquals(View.GONE, create.findViewById(R.id.create_password).getVisibility());

        // the account made with no password then logs in with the same Facebook token
        create.findViewById(R.id.cgu1).performClick();
        // Both cgu boxes must be ticked before the first save is accepted.
        create.findViewById(R.id.cgu2).performClick();
        create.findViewById(R.id.save_button).performClick();
        assertTrue(HostApp.idleUntil(() -> create.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof FavoritesCategoriesFragment));
        // The same save button is clicked again, now on the favourite categories step; this second
        // save finishes the account and logs in with the Facebook token.
        create.findViewById(R.id.save_button).performClick();
        assertTrue(HostApp.idleUntil(this::homeShown));
        assertTrue(opening.isFinishing());
        assertTrue(App.getApplication().getSessionManager().getUserStat().isTypeFacebook());
        assertEquals("paul@example.com", App.getApplication().getSessionManager().getUserStat().getMail());
    }

    @Test
    public void forgottenPasswordConfirmsAKnownEmailAndRefusesAnUnknownOne() throws Exception {
        SimpleLoginActivity login = loginScreen(openingScreen());
        login.findViewById(R.id.connect_changepassword).performClick();
        // The forgotten-password flow is tried first with an unknown address and then with a known
        // one, on the same screen.
        ForgottenPasswordActivity forgotten = HostApp.startedActivity(login, ForgottenPasswordActivity.class).get();

        type(forgotten, R.id.connect_mail, "nobody@example.com");
        forgotten.findViewById(R.id.connect_validate).performClick();
        String error = forgotten.getString(R.string.generic_error_msg);
        assertTrue(HostApp.idleUntil(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(forgotten.isFinishing());

        type(forgotten, R.id.connect_mail, "anna@example.com");
        forgotten.findViewById(R.id.connect_validate).performClick();
        // A known address closes the screen with RESULT_OK, and the toast names the address the
        // mail was sent to.
        assertTrue(HostApp.idleUntil(forgotten::isFinishing));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("anna@example.com"));
        assertEquals(Activity.RESULT_OK, shadowOf(forgotten).getResultCode());
    }

    /**
     * The cold start is expected to start OpeningActivity on its own; assertNotNull fails the test
     * if it does not.
     */
    private OpeningActivity openingScreen() throws Exception {
        mMain = HostApp.coldStart();
        ActivityController<OpeningActivity> opening = HostApp.startedActivity(mMain.get(), OpeningActivity.class);
        assertNotNull(opening);
        return opening.get();
    }

    private static SimpleLoginActivity loginScreen(OpeningActivity opening) throws Exception {
        opening.findViewById(R.id.button_identify).performClick();
        return HostApp.startedActivity(opening, SimpleLoginActivity.class).get();
    }

    /**
     * The cast fails if the id does not belong to an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private boolean homeShown() {
        return mMain.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment;
    }
}
