/*
 * Four Robolectric tests walk through account creation against the local "mall" server.
 * createAccountScreen cold-starts the app through HostApp and takes the OpeningActivity that
 * MainActivity started. It taps the create link, takes the CreateAccountActivity this starts, and
 * waits for its step-1 fragment view. It sets mMain and mCreate, which step() and the assertions
 * read, so every test calls it first. fillForm fills step 1 with valid values and ticks both terms
 * boxes. The tests then save, fail on a used address, recreate the screen at step 1, or recreate
 * the brand-choice screen.
 */
package fr.zenrevan.chorus.activities.starting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.fragments.CreateAccountFragment;
import fr.zenrevan.chorus.fragments.FavoritesCategoriesFragment;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.model.User;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Account creation from the opening screen: the form, then the favourite brands, then the login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class CreateAccountTest {

    /**
     * This rule starts only the mall server before each test and stops it after letting background
     * work finish.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall");

    private ActivityController<MainActivity> mMain;
    private ActivityController<CreateAccountActivity> mCreate;

    @Test
    public void createAccountWithNewsletterAndFavouriteBrandLogsTheNewUserIn() throws Exception {
        CreateAccountActivity create = createAccountScreen();
        View form = fillForm(create, "lea@example.com");
        // Ticking female here and the opt-in below leads to the gender and newsletter values
        // checked at the end. SMS stays off.
        form.findViewById(R.id.create_check_female).performClick();
        form.findViewById(R.id.create_optin).performClick();
        create.findViewById(R.id.save_button).performClick();

        // step 2: the first category of brands, and one brand in it
        assertTrue(HostApp.idleUntil(() -> step() instanceof FavoritesCategoriesFragment
                && ((ViewGroup) step().getView()).getChildCount() > 1));
        ((ViewGroup) step().getView()).getChildAt(1).performClick();
        // Child 1 of the step-2 view is clicked, which is why the wait asks for more than one
        // child. The category opens the brand grid.
        ChooseFavoritesShopsActivity choose = HostApp.startedActivity(create, ChooseFavoritesShopsActivity.class).get();
        GridView grid = choose.findViewById(R.id.grid_view);
        // performItemClick calls only a listener already set on the grid, so the wait also needs
        // the listener, not just the children.
        assertTrue(HostApp.idleUntil(() -> grid.getOnItemClickListener() != null && grid.getChildCount() > 0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        choose.findViewById(R.id.save_button).performClick();
        assertTrue(HostApp.idleUntil(choose::isFinishing));
        // The create screen is brought back to the front as the device would do once the choose
        // screen finishes. This runs its pause and resume.
        mCreate.pause().resume();
        View progress = create.findViewById(android.R.id.progress);
        // The final save comes only after the progress view is no longer visible.
        assertTrue(HostApp.idleUntil(() -> progress.getVisibility() != View.VISIBLE));

        // The second save, on step 2, creates the account. The test then waits for MainActivity's
        // container to hold the home screen.
        create.findViewById(R.id.save_button).performClick();
        assertTrue(HostApp.idleUntil(() -> mMain.get().getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof HomeFragment));
        assertTrue(create.isFinishing());
        // the session holds the account as the server now gives it
        User user = App.getApplication().getSessionManager().getUserStat();
        assertEquals("lea@example.com", user.getMail());
        assertEquals(User.Gender.FEMALE, user.getGender());
        assertTrue(user.getReceiveNewsletter());
        assertFalse(user.getReceiveSms());
        // Shop 41 is expected among the favourites after clicking the grid's first item.
        assertTrue(user.getUserPreferences().getFavoriteShops().contains(41));
    }

    @Test
    public void createAccountWithAnEmailAlreadyUsedShowsItsError() throws Exception {
        CreateAccountActivity create = createAccountScreen();
        // This address is already taken on the mall server, so the save must fail with its
        // message.
        fillForm(create, "anna@example.com");
        create.findViewById(R.id.save_button).performClick();

        String used = create.getString(R.string.email_already_used);
        assertTrue(HostApp.idleUntil(() -> used.equals(ShadowToast.getTextOfLatestToast())));
        // After the error the screen stays on step 1.
        assertTrue(step() instanceof CreateAccountFragment);
    }

    @Test
    public void createAccountScreenRecreatedKeepsItsStep() throws Exception {
        createAccountScreen();
        mCreate.recreate();
        assertTrue(HostApp.idleUntil(() -> step() instanceof CreateAccountFragment));
        // The step label still reads 1/2 on the new instance.
        assertEquals("1/2", ((TextView) mCreate.get().findViewById(R.id.create_step)).getText().toString());
    }

    @Test
    public void chooseBrandsScreenRecreatedShowsOneGridAndSaves() throws Exception {
        CreateAccountActivity create = createAccountScreen();
        fillForm(create, "lea@example.com");
        create.findViewById(R.id.save_button).performClick();
        assertTrue(HostApp.idleUntil(() -> step() instanceof FavoritesCategoriesFragment
                && ((ViewGroup) step().getView()).getChildCount() > 1));
        ((ViewGroup) step().getView()).getChildAt(1).performClick();
        ActivityController<ChooseFavoritesShopsActivity> choose = HostApp.startedActivity(create, ChooseFavoritesShopsActivity.class);

        choose.recreate();
        // After the recreate the container has exactly one child, so the grid is not added twice.
        assertEquals(1, ((ViewGroup) choose.get().findViewById(R.id.container)).getChildCount());
        GridView grid = choose.get().findViewById(R.id.grid_view);
        assertTrue(HostApp.idleUntil(() -> grid.getOnItemClickListener() != null && grid.getChildCount() > 0));
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        choose.get().findViewById(R.id.save_button).performClick();
        // choose.get() is evaluated once, after the recreate, so the wait watches the new
        // instance.
        assertTrue(HostApp.idleUntil(choose.get()::isFinishing));
    }

    private CreateAccountActivity createAccountScreen() throws Exception {
        mMain = HostApp.coldStart();
        OpeningActivity opening = HostApp.startedActivity(mMain.get(), OpeningActivity.class).get();
        opening.findViewById(R.id.text_view_create).performClick();
        mCreate = HostApp.startedActivity(opening, CreateAccountActivity.class);
        assertNotNull(mCreate);
        // The form is filled through the fragment's view, so the wait lasts until the view exists.
        assertTrue(HostApp.idleUntil(() -> step() instanceof CreateAccountFragment && step().getView() != null));
        return mCreate.get();
    }

    /** Fills step 1 with an e-mail, a mobile and a password, and accepts the terms. */
    private View fillForm(CreateAccountActivity create, String mail) {
        View form = step().getView();
        ((EditText) form.findViewById(R.id.create_mail)).setText(mail);
        ((EditText) form.findViewById(R.id.create_mobile)).setText("0611223344");
        ((EditText) form.findViewById(R.id.create_password)).setText("pw1234");
        ((EditText) form.findViewById(R.id.create_confirm_password)).setText("pw1234");
        // Both terms boxes are ticked, so the form can pass its checks.
        form.findViewById(R.id.cgu1).performClick();
        form.findViewById(R.id.cgu2).performClick();
        return form;
    }

    private Fragment step() {
        // mCreate.get() is read on each call, so after a recreate this returns the new instance's
        // current step.
        return mCreate.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
