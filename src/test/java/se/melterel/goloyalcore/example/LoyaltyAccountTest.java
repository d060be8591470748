/*
 * Runs the loyalty library's account screens and the opening-hours banner from the example host,
 * against local "loyalty" and "files" servers. Every test begins with LoyaltyHost.reset(). Screens
 * that the code under test only starts are built from the intent that LoyaltyHost.next returns for
 * the expected class. Asynchronous server calls are awaited with HostApp.idleUntil. The tests
 * cover login with a wrong and then a right password, the banner's hours and logout, and
 * registration through the terms and the profile form. Registration is checked by reading the
 * profile back and registering again, and further tests cover password recovery and editing the
 * profile and the e-mail that needs validation.
 */
package se.melterel.goloyalcore.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.HoursActivity;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.profile.FieldRequiringValidation;
import se.melterel.goloyalcore.profile.FieldValidationActivity;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.profile.ProfileFragment;
import se.melterel.goloyalcore.profile.RecoveryActivity;
import se.melterel.goloyalcore.profile.RegisterActivity;
import se.melterel.goloyalcore.profile.TermsFragment;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.Preferences;

/** The loyalty library's account screens and opening hours, run from the example host. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoyaltyAccountTest {

    @Rule
    public final LocalServersRule servers = new LocalServersRule("loyalty", "files");

    @Before
    public void setUp() throws Exception {
        LoyaltyHost.reset();
    }

    @Test
    public void loginFromTheTopBannerThenTodaysHoursInTheBanner() throws Exception {
        ExampleMainActivity activity = LoyaltyHost.start();
        // nobody logged in: the banner asks for a login from the first start
        TextView loggedOut = (TextView) activity.findViewById(R.id.top_banner_info);
        assertTrue(loggedOut.isShown());
        assertEquals(activity.getString(R.string.top_banner_info_text), loggedOut.getText().toString());
        loggedOut.performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                LoyaltyHost.next(activity, LoginActivity.class)).setup().get();
        // The form is filled only once the login button is enabled.
        HostApp.idleUntil(() -> login.findViewById(R.id.login_button).isEnabled());
        ((EditText) login.findViewById(R.id.login_epost_textfield)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.login_password_textfield)).setText("wrong");
        login.findViewById(R.id.login_button).performClick();
        // A wrong password must end in the bad-credentials toast, not in a finished screen.
        assertTrue(HostApp.idleUntil(() -> login.getString(R.string.error_bad_credentials).equals(ShadowToast.getTextOfLatestToast())));
        ((EditText) login.findViewById(R.id.login_password_textfield)).setText("secret");
        login.findViewById(R.id.login_button).performClick();
        // A successful login finishes the login screen and leaves GoLoyalCore logged in.
        assertTrue(HostApp.idleUntil(login::isFinishing));
        assertTrue(GoLoyalCore.getInstance().isUserLoggedIn());

        // The next start takes the login up: the banner holds today's hours and opens the hours.
        GoLoyalCore.getInstance().setSessionId("");
        ExampleMainActivity again = LoyaltyHost.start();
        TextView banner = (TextView) again.findViewById(R.id.top_banner_info);
        // Today's short English day name in lower case is the key into the "hours" object; for
        // example, "Mon" becomes "mon".
        String today = LocalDate.now().getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH).toLowerCase(Locale.ROOT);
        // The expected hours are read from the stub data file rather than written into the test,
        // so the check holds on any day of the week.
        String hours = new com.google.gson.JsonParser().parse(new java.io.InputStreamReader(new java.io.FileInputStream(
                "stubs/localserver/data/loyalty.json"), "UTF-8")).getAsJsonObject().getAsJsonObject("hours").get(today).getAsString();
        // A day whose entry is "Closed" shows the closed text. Any other entry is formatted into
        // the opening-hours text.
        String expected = "Closed".equals(hours) ? again.getString(R.string.top_banner_closed)
                : again.getString(R.string.top_banner_opening_hours, hours);
        assertTrue(HostApp.idleUntil(() -> expected.equals(banner.getText().toString())));
        assertTrue(banner.isShown());
        banner.performClick();
        HoursActivity hoursScreen = Robolectric.buildActivity(HoursActivity.class,
                LoyaltyHost.next(again, HoursActivity.class)).setup().get();
        WebView page = (WebView) hoursScreen.findViewById(R.id.hours_webview);
        // The hours page is loaded into the WebView as data with a base URL. The test waits for
        // that load, then looks for a 10:00 - 21:00 range in it.
        assertTrue(HostApp.idleUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("10:00 - 21:00"));

        // Logging out falls back to an anonymous session, for this run and the next start.
        again.logOut();
        // After logOut the banner returns to the login prompt, and the stored session id is
        // emptied as well as the in-memory login.
        assertTrue(HostApp.idleUntil(() -> again.getString(R.string.top_banner_info_text).equals(banner.getText().toString())));
        assertFalse(GoLoyalCore.getInstance().isUserLoggedIn());
        assertEquals("", Preferences.getUserSessionId());
    }

    @Test
    public void registerAcceptsTheTermsThenCreatesTheAccount() throws Exception {
        // Built without an intent; the terms come first, and the profile form appears only after
        // approval.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // the terms page comes in once its fragment is added
        assertTrue(HostApp.idleUntil(() -> register.findViewById(R.id.terms_text) != null && ((TextView) register
                .findViewById(R.id.terms_text)).getText().toString().contains("Points have no cash value")));
        // Approving the terms swaps in the profile form; the following wait ends when its
        // first-name field is shown.
        register.findViewById(R.id.terms_approve_button).performClick();
        HostApp.idleUntil(() -> register.findViewById(R.id.profile_save_button) != null
                && register.findViewById(R.id.profile_first_name).isShown());

        // A required field left empty: the server's validation message, and no account.
        ((EditText) register.findViewById(R.id.profile_last_name)).setText("Marin");
        ((EditText) register.findViewById(R.id.profile_email)).setText("leo@example.com");
        // First name, phone and zip code are still empty on this save, so it must fail.
        register.findViewById(R.id.profile_save_button).performClick();
        // The save button is enabled again once the request has ended, which is when the toast is
        // read.
        assertTrue(HostApp.idleUntil(() -> register.findViewById(R.id.profile_save_button).isEnabled()));
        assertNotNull(ShadowToast.getTextOfLatestToast());

        ((EditText) register.findViewById(R.id.profile_first_name)).setText("Léo");
        ((EditText) register.findViewById(R.id.profile_phone)).setText("0611223344");
        ((EditText) register.findViewById(R.id.profile_zipcode)).setText("77700");
        // Exactly the opt-in tagged "optin-sms" is checked and every other one unchecked; the
        // profile read back below confirms this for sms and email.
        ViewGroup optIns = (ViewGroup) register.findViewById(R.id.profile_optin_checkbox_container);
        for (int i = 0; i < optIns.getChildCount(); i++) {
            ((CheckBox) optIns.getChildAt(i)).setChecked("optin-sms".equals(optIns.getChildAt(i).getTag()));
        }
        // The registering session is kept, because after success the form moves to a new anonymous
        // one.
        String session = GoLoyalCore.getInstance().getSessionId();
        register.findViewById(R.id.profile_save_button).performClick();
        // Success is shown as an AlertDialog whose message names the first name and the address
        // the link went to.
        assertTrue(HostApp.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Welcome Léo! The activation link was sent by email to leo@example.com", message.getText().toString());

        // The server holds the new customer with the form's values (read back through the session
        // it registered from; the form then takes a fresh anonymous one), and refuses its e-mail again.
        assertTrue(HostApp.idleUntil(() -> !session.equals(GoLoyalCore.getInstance().getSessionId())));
        // Switching back to the registering session makes getProfile return the new customer.
        GoLoyalCore.getInstance().setSessionId(session);
        // One-element arrays let the callbacks hand their results to the waits below.
        Customer[] held = new Customer[1];
        String[] refused = new String[1];
        GoLoyalCore.getInstance().getWebApi().getProfile(new ResponseCallback<Customer>() {
            @Override
            public void onSuccess(Customer data) {
                held[0] = data;
            }

            @Override
            public void onError(int code, String msg) {
                // Any profile error becomes an AssertionError that names the code and the message.
                throw new AssertionError(code + " " + msg);
            }
        });
        assertTrue(HostApp.idleUntil(() -> held[0] != null));
        // The five fields are joined with spaces so that a single assertion compares them all.
        assertEquals("Léo Marin leo@example.com 0611223344 77700", held[0].getFirstName() + " " + held[0].getLastName()
                + " " + held[0].getEmail() + " " + held[0].getMobile() + " " + held[0].getZipCode());
        assertTrue(held[0].getOptInValue("optin-sms"));
        assertFalse(held[0].getOptInValue("optin-email"));
        // Registering the customer that was read back must fail on its e-mail. A success would
        // write "registered" and so fail the equality below.
        GoLoyalCore.getInstance().getWebApi().register(held[0], null, new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse data) {
                refused[0] = "registered";
            }

            @Override
            public void onError(int code, String msg) {
                refused[0] = msg;
            }
        });
        assertTrue(HostApp.idleUntil(() -> refused[0] != null));
        assertEquals("E-mail already registered", refused[0]);
    }

    @Test
    public void recoverySendsTheResetLink() throws Exception {
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        // The address is sent only once a session id exists.
        HostApp.idleUntil(() -> !GoLoyalCore.getInstance().getSessionId().isEmpty());
        ((EditText) recovery.findViewById(R.id.recover_edit_field)).setText("nobody@example.com");
        recovery.findViewById(R.id.send_button).performClick();
        // An unknown address shows the not-found toast; a known one adds a fragment tagged
        // "recover_success".
        assertTrue(HostApp.idleUntil(() -> recovery.getString(R.string.recovery_user_not_found).equals(ShadowToast.getTextOfLatestToast())));

        ((EditText) recovery.findViewById(R.id.recover_edit_field)).setText("anna@example.com");
        recovery.findViewById(R.id.send_button).performClick();
        assertTrue(HostApp.idleUntil(() -> recovery.getFragmentManager().findFragmentByTag("recover_success") != null));
    }

    @Test
    public void profileShowsTheServersFieldsSavesAndVerifiesTheEmail() throws Exception {
        // The user is logged in before the host starts, so the profile loads the server's
        // customer.
        LoyaltyHost.logIn();
        ExampleMainActivity activity = LoyaltyHost.start();
        activity.setFragment(ProfileFragment.newInstance(), true);
        ProfileFragment profile = LoyaltyHost.await(activity, ProfileFragment.class);
        EditText town = (EditText) activity.findViewById(R.id.profile_town);
        // The town arrives from the server together with the progress text; both must be filled
        // before the field's state is checked.
        assertTrue(HostApp.idleUntil(() -> "Serris".equals(town.getText().toString())
                && ((TextView) activity.findViewById(R.id.profile_progressText)).getText().length() > 0));
        // Fields stay read-only until the change button is pressed.
        assertFalse(town.isEnabled());

        activity.findViewById(R.id.profile_change_button).performClick();
        town.setText("Chessy");
        activity.findViewById(R.id.profile_save_button).performClick();
        // Saving the changed town is confirmed by the profile-saved toast.
        assertTrue(HostApp.idleUntil(() -> activity.getString(R.string.profile_saved).equals(ShadowToast.getTextOfLatestToast())));

        ViewGroup toValidate = (ViewGroup) activity.findViewById(R.id.profile_validation_fields_container);
        FieldRequiringValidation email = null;
        // The first FieldRequiringValidation among the container's children is taken as the e-mail
        // field; any later ones are skipped.
        for (int i = 0; i < toValidate.getChildCount(); i++) {
            if (email == null && toValidate.getChildAt(i) instanceof FieldRequiringValidation) {
                email = (FieldRequiringValidation) toValidate.getChildAt(i);
            }
        }
        email.performClick();
        Intent change = LoyaltyHost.next(activity, FieldValidationActivity.class);
        FieldValidationActivity validation = Robolectric.buildActivity(FieldValidationActivity.class, change).setup().get();
        // The validation screen opens holding the current address.
        assertEquals("anna@example.com", ((EditText) validation.findViewById(R.id.validation_edit_text)).getText().toString());
        ((EditText) validation.findViewById(R.id.validation_edit_text)).setText("anna.berg@example.com");
        validation.findViewById(R.id.validation_send_button).performClick();
        // Sending the new address adds a fragment tagged "FieldValidationActivity". Once
        // LoyaltyHost.ok has handled it, the screen is finishing.
        assertTrue(HostApp.idleUntil(() -> validation.getFragmentManager().findFragmentByTag("FieldValidationActivity") != null));
        LoyaltyHost.ok(validation, "FieldValidationActivity");
        assertTrue(validation.isFinishing());
    }
}
