/*
 * Tests of GoPlay's public calls and of WebApi's error codes against the server from GoPlayHost.
 * Each test first calls init with a Config pointing at URL, because the other calls depend on it.
 * createIntent, for one, gives null before init. Answers arrive asynchronously through callbacks.
 * The helpers update, profile and login collect each answer in a list, wait for the first entry
 * and return it: "ok" or the status code as text. Session state lives in the GoPlay singleton per
 * user, and in GoLoyalCore as the current session that profile reads with.
 */
package se.melterel.goloyalcore.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.start.StartFragment;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.models.CustomerInfo;
import se.melterel.goloyalcore.models.LoginBody;
import se.melterel.goloyalcore.responses.LoginResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;

/**
 * GoPlay's public jobs (init, createIntent, updateUser, deleteUser) and WebApi's error codes,
 * against the local loyalty server started in-process.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = Application.class) // needs none of App's start
public class GoPlayTest extends GoPlayHost {

    @Test
    public void initLoadsTheThemeFromTheServer() throws Exception {
        GoPlay goPlay = GoPlay.getInstance();
        goPlay.init(app, new Config("GoPlay", URL, "local-key"));
        // The theme arrives asynchronously after init, so the colours are read only once it is
        // loaded.
        awaitTrue(goPlay::isThemeLoaded);

        assertEquals(Color.parseColor("#1E6FB8"), goPlay.theme.color_2.primary);
        assertEquals(Color.parseColor("#F2A516"), goPlay.theme.colors.secondary);
        // webApiErrorCodes later replaces this hash to make the server's Theme header mismatch.
        assertNotNull(goPlay.theme.getHash());
    }

    @Test
    public void createIntentOpensGoPlayLoggedIn() throws Exception {
        // Before init, createIntent gives null instead of an intent.
        assertNull(GoPlay.getInstance().createIntent(app, customerIn("Serris"), USER, PASSWORD));

        GoPlay.getInstance().init(app, new Config("GoPlay", URL, "local-key"));
        Intent intent = GoPlay.getInstance().createIntent(app, customerIn("Serris"), USER, PASSWORD);
        assertEquals(GoPlayActivity.class.getName(), intent.getComponent().getClassName());

        // The activity loads the theme, logs the user in and shows the start screen.
        final GoPlayActivity activity = Robolectric.buildActivity(GoPlayActivity.class, intent).setup().get();
        // The start fragment appears in content_main only after the theme has loaded and the login
        // has finished.
        awaitTrue(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof StartFragment);
        // The login done by the activity is saved as the session for USER.
        assertNotNull(GoPlay.getInstance().sessionIdForUser(USER));
        assertEquals("Serris", GoPlay.getInstance().getCustomerInfo().getCity());
    }

    @Test
    public void updateUserLogsInOnceThenReusesTheSession() throws Exception {
        GoPlay goPlay = GoPlay.getInstance();
        goPlay.init(app, new Config("GoPlay", URL, "local-key"));

        // The first update has no saved session, so it logs in with the password.
        assertEquals("ok", update(customerIn("Chessy"), PASSWORD));
        String session = goPlay.sessionIdForUser(USER);
        assertNotNull(session);
        assertEquals("Chessy", profile().getCity());

        // The saved session is used: a wrong password no longer matters.
        assertEquals("ok", update(customerIn("Montévrain"), "wrong"));
        // The session id is unchanged, so no new login happened.
        assertEquals(session, goPlay.sessionIdForUser(USER));
        assertEquals("Montévrain", profile().getCity());

        goPlay.clearUserSessionIds();
        // With no saved session, the wrong password makes the login fail, and update reports
        // "401".
        assertEquals("401", update(customerIn("Paris"), "wrong"));
        // The old session is put back into GoLoyalCore so that profile can read. Its city is still
        // Montévrain, which shows the failed update wrote nothing.
        GoLoyalCore.getInstance().setSessionId(session);
        assertEquals("Montévrain", profile().getCity());
    }

    @Test
    public void deleteUserRemovesTheAccount() throws Exception {
        GoPlay.getInstance().init(app, new Config("GoPlay", URL, "local-key"));
        final List<String> result = new ArrayList<>();
        GoPlay.getInstance().deleteUser(USER, PASSWORD, new GoPlay.DeleteUserCallback() {
            @Override
            public void onDeleteSuccess() {
                result.add("deleted");
            }

            @Override
            public void onDeleteError(int httpStatus, String errorMessage) {
                result.add(String.valueOf(httpStatus));
            }
        });
        awaitTrue(() -> !result.isEmpty());
        assertEquals("deleted", result.get(0));
        // A login after the delete is refused with 401, so the account no longer exists.
        assertEquals("401", login(USER, PASSWORD));
    }

    @Test
    public void webApiErrorCodes() throws Exception {
        GoPlay goPlay = GoPlay.getInstance();
        goPlay.init(app, new Config("GoPlay", URL, "local-key"));
        awaitTrue(goPlay::isThemeLoaded);
        // This baseline login must succeed, so that the codes below come only from the hash change
        // and the stopped server.
        assertEquals("ok", login(USER, PASSWORD));

        // The server's Theme header no longer matches the local theme: 4.
        goPlay.theme.setHash("outdated");
        assertEquals("4", login(USER, PASSWORD));

        // No server: 1, and the error goes to the caller.
        server.stop(0);
        server = null;
        // With the server gone, the failure comes back as code 1 rather than an HTTP status.
        assertEquals("1", login(USER, PASSWORD));
    }

    // ---------------------------------------------------------------------------------------

    private static CustomerInfo customerIn(String city) {
        // Only the city varies between calls, so each update's effect shows in
        // profile().getCity(). The email is USER, matching the account that logs in.
        CustomerInfo info = new CustomerInfo();
        info.setFirstName("Anna");
        info.setLastName("Berg");
        info.setEmail(USER);
        info.setCity(city);
        info.setGender(CustomerInfo.Gender.FEMALE);
        info.setOptInEmail(true);
        return info;
    }

    private String update(CustomerInfo info, String password) throws Exception {
        // A list gives the anonymous callback somewhere to write, and its first entry is the
        // answer.
        final List<String> result = new ArrayList<>();
        GoPlay.getInstance().updateUser(info, USER, password, new GoPlay.UpdateUserCallback() {
            @Override
            public void onUpdateSuccess() {
                result.add("ok");
            }

            @Override
            public void onUpdateError(int httpStatus, String errorMessage) {
                result.add(String.valueOf(httpStatus));
            }
        });
        awaitTrue(() -> !result.isEmpty());
        return result.get(0);
    }

    /** The profile the server holds, read with the current session. */
    private Customer profile() throws Exception {
        final List<Customer> result = new ArrayList<>();
        // The profile is read with GoLoyalCore's current session, whichever call last set it.
        GoLoyalCore.getInstance().getWebApi().getProfile(callback(result));
        awaitTrue(() -> !result.isEmpty());
        return result.get(0);
    }

    private String login(String user, String password) throws Exception {
        final List<LoginResponse> result = new ArrayList<>();
        final List<String> error = new ArrayList<>();
        GoLoyalCore.getInstance().getWebApi().logIn(new LoginBody(user, password), new ResponseCallback<LoginResponse>() {
            @Override
            public void onSuccess(LoginResponse response) {
                result.add(response);
                // "ok" also goes into error on success, so one list signals either outcome and its
                // first entry is the result.
                error.add("ok");
            }

            @Override
            public void onError(int code, String msg) {
                error.add(String.valueOf(code));
            }
        });
        awaitTrue(() -> !error.isEmpty());
        return error.get(0);
    }
}
