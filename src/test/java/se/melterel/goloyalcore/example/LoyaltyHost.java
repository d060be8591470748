/*
 * Shared setup and waiting for the loyalty tests. reset clears the library's static fields by
 * reflection and re-initialises the example host. logIn and favorites call the web API and poll
 * until the callback fills a one-element array. start launches the host with the tutorial check
 * skipped. The waiting helpers poll Robolectric state through HostApp.idleUntil: the
 * started-intent queue, dialogs in the platform fragment manager, and fragments in the support
 * fragment manager. Tests call reset first, then logIn if needed, then start.
 */
package se.melterel.goloyalcore.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import fr.zenrevan.chorus.HostApp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import se.melterel.goloyalcore.BaseMainActivity;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.favorites.FavoritesManager;
import se.melterel.goloyalcore.models.LoginBody;
import se.melterel.goloyalcore.responses.FavoritesResponse;
import se.melterel.goloyalcore.responses.LoginResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.store.StoresFragment;
import se.melterel.goloyalcore.utils.Preferences;

/** What the loyalty tests share: fresh singletons, the example host started, a stored login. */
final class LoyaltyHost {

    private LoyaltyHost() { }

    /** Each test gets fresh singletons (they outlive a test in Robolectric's sandbox). */
    static void reset() throws Exception {
        HostApp.retrofitOnMainThread();
        set(GoLoyalCore.class, "instance", null);
        set(Class.forName("se.melterel.goloyalcore.rest.WebApiClient"), "mRetrofit", null);
        set(FavoritesManager.class, "mSessionId", null);
        set(StoresFragment.class, "mStores", null);
        // Runs after the fields are nulled, so the host's init builds new instances instead of
        // reusing the previous test's.
        ExampleMainActivity.init(RuntimeEnvironment.getApplication());
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and a renamed field
        // throws NoSuchFieldException here. The null receiver passed to set works only for static
        // fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Logs anna in as LoginActivity leaves it: the example host takes the session up. */
    static void logIn() throws Exception {
        final String[] session = new String[1];
        GoLoyalCore.getInstance().getWebApi().logIn(new LoginBody("anna@example.com", "secret"),
                new ResponseCallback<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse data) {
                        session[0] = data.getSessionId();
                    }

                    @Override
                    public void onError(int code, String message) {
                        throw new AssertionError(code + " " + message);
                    }
                });
        // The wait's result isn't asserted; a failed login surfaces through the AssertionError
        // thrown in onError.
        HostApp.idleUntil(() -> session[0] != null);
        // Writing the session to Preferences means any activity started afterwards begins with it.
        Preferences.setUserSessionId(session[0]);
    }

    /**
     * Fetches the current favourites from the server and polls until the callback answers. It
     * returns null if no answer arrives within the wait.
     */
    static FavoritesResponse favorites() throws Exception {
        final FavoritesResponse[] found = new FavoritesResponse[1];
        GoLoyalCore.getInstance().getWebApi().getFavorites(new ResponseCallback<FavoritesResponse>() {
            @Override
            public void onSuccess(FavoritesResponse data) {
                found[0] = data;
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(code + " " + message);
            }
        });
        HostApp.idleUntil(() -> found[0] != null);
        return found[0];
    }

    /** The next activity of this type that from starts (null if none within 5 s). */
    static Intent next(Activity from, Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        HostApp.idleUntil(() -> {
            Intent next;
            // Each getNextStartedActivity call removes an intent from the shadow's queue, so
            // intents of other types met while searching are dropped for good. For example, with a
            // tutorial intent queued before a login intent, asking for login discards the tutorial
            // one.
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            // Nothing matching yet, so idleUntil runs the looper and evaluates this again.
            return false;
        });
        return found[0];
    }

    /** Presses OK on the library's dialog of this tag. */
    static void ok(Activity activity, String tag) throws InterruptedException {
        HostApp.idleUntil(() -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the button's click posted before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ExampleMainActivity start() throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), ExampleMainActivity.class));
    }

    static ExampleMainActivity start(Intent intent) throws Exception {
        // Without this extra the host finishes and starts the tutorial, as the first-start test
        // relies on.
        intent.putExtra(BaseMainActivity.ARG_SKIP_TUTORIAL_CHECK, true);
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(ExampleMainActivity.class, intent).setup().get();
    }

    static Fragment current(ExampleMainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** Waits until a fragment of this type is anywhere in the activity, with its view, and returns it. */
    static <T extends Fragment> T find(ExampleMainActivity activity, Class<T> type) throws Exception {
        Object[] found = new Object[1];
        // The assignment inside the condition keeps each search's result, so the fragment found
        // when the wait ends is the one returned. If none turns up, casting the null gives null.
        HostApp.idleUntil(() -> (found[0] = find(activity.getSupportFragmentManager(), type)) != null);
        return type.cast(found[0]);
    }

    static Fragment find(FragmentManager manager, Class<?> type) {
        // The search goes depth first through each fragment and then its child fragments, so pages
        // nested inside a screen, such as a pager's, are found.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment;
            }
            // The fragment list may hold null entries, hence the check before descending.
            // type.isInstance already returns false for null.
            Fragment child = fragment == null ? null : find(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Waits until the fragment on screen is of this type and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T await(ExampleMainActivity activity, Class<T> type) throws Exception {
        // Only the fragment in content_main counts, so a match nested below it is ignored. current
        // is read again on every poll and once more on return.
        HostApp.idleUntil(() -> type.isInstance(current(activity)) && current(activity).getView() != null);
        return (T) current(activity);
    }
}
