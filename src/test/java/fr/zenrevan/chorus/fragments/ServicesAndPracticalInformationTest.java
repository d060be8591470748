/*
 * Robolectric tests of the parking service and of the practical information screen, both reached
 * from the logged-in home. The parking test writes a mapping of parking places into the beacon
 * data source's shared area, finds the service among the home's service items, opens
 * ParkingActivity for a result and feeds that result back to MainActivity to see the chosen place
 * shown and stored. The practical information test registers a camera app and grants the camera
 * permission, then returns a bitmap as the capture result, writes a note and opens the saved
 * picture full screen. searchView walks a view tree to reach the search field of ParkingActivity's
 * action bar.
 */
package fr.zenrevan.chorus.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.HostApp;
import fr.zenrevan.chorus.LocalServersRule;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.ParkingActivity;
import fr.zenrevan.chorus.activities.PictureFullScreenActivity;
import fr.zenrevan.chorus.beacon.afapark.BeaconMillenaireManager;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2DatasourceDefault;
import fr.zenrevan.chorus.model.ParkingPlace;
import fr.zenrevan.chorus.views.MenuServiceItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Services and parking, practical information and the car location, from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostApp.class)
public class ServicesAndPracticalInformationTest {

    /**
     * "mall" provides the centre's data and "files" its media.
     */
    @Rule
    public final LocalServersRule servers = new LocalServersRule("mall", "files");

    @Test
    public void theParkingServiceFindsAPlaceByNameSavesItAndShowsIt() throws Exception {
        // the AFAPARK mapping, as the parking beacons' configuration puts it in the shared area
        RSiBeaconV2DatasourceDefault.getInstance().RSiBeacon_sharedAreaWriteValue("mappingPark", new JsonParser().parse(
                "{\"1\":[-1,\"A12\",\"\",\"\",\"\",\"\"],\"2\":[-1,\"A21\",\"\",\"\",\"\",\"\"],\"3\":[-2,\"B07\",\"\",\"\",\"\",\"\"]}"));
        // The mapping is written before the app starts, so the parking search can find places in
        // it.
        MainActivity main = HostApp.loggedInHome().get();
        ViewGroup services = main.findViewById(R.id.service_container);
        MenuServiceItemView parking = null;
        for (int i = 0; i < services.getChildCount(); i++) {
            MenuServiceItemView item = (MenuServiceItemView) services.getChildAt(i);
            // The service is matched by its title; if several share "Parking" the last one wins,
            // and none makes the assertion fail.
            if ("Parking".equals(item.getData().getTitle())) {
                parking = item;
            }
        }
        assertNotNull(parking);
        parking.performClick();
        // The service screen replaces the home content in the container asynchronously, hence the
        // poll.
        assertTrue(HostApp.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ServicesListFragment));
        View screen = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        TextView title = screen.findViewById(R.id.text_view_title);
        // The title is filled after the fragment's view exists, so it is polled as well.
        assertTrue(HostApp.idleUntil(() -> "Parking".contentEquals(title.getText())));
        View save = screen.findViewById(R.id.parking_button);
        // The save button must be visible for this service before it can be tapped.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();

        // The place is chosen in ParkingActivity started for a result, so the intent is taken from
        // the for-result queue.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ParkingActivity.class.getName(), pick.intent.getComponent().getClassName());
        ParkingActivity search = Robolectric.buildActivity(ParkingActivity.class, pick.intent).setup().get();
        // the search icon of the action bar opens the search field
        search.getWindow().getDecorView().findViewById(R.id.search).performClick();
        // The return value is not asserted; the next line fails anyway if no search field appears.
        HostApp.idleUntil(() -> searchView(search.getWindow().getDecorView()) != null);
        // The lowercase "a12" must match the place "A12", so the search ignores case.
        searchView(search.getWindow().getDecorView()).setQuery("a12", false);
        ListView found = search.findViewById(R.id.list);
        assertTrue(HostApp.idleUntil(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getCount() == 1));
        // Exactly one place matches, and its id is the key "A12" from the mapping.
        assertEquals("A12", ((ParkingPlace) found.getAdapter().getItem(0)).id);
        found.performItemClick(null, 0, 0);
        // Picking a row sets the result and finishes ParkingActivity.
        assertTrue(search.isFinishing());

        // Robolectric does not deliver the result on its own, so the code and data set by the
        // finished activity are handed to MainActivity by hand.
        shadowOf(main).receiveResult(pick.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        TextView place = screen.findViewById(R.id.parking_place);
        // "-1" is the first value of A12's entry in the mapping and "A12" its name, both formatted
        // into the your_car_is string.
        assertTrue(HostApp.idleUntil(() -> main.getString(R.string.your_car_is, "-1", "A12").contentEquals(place.getText())));
        // The chosen place is also kept by BeaconMillenaireManager, not only shown.
        assertEquals("A12", BeaconMillenaireManager.getParkingPlace().id);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command
    public void practicalInformationShowsTheCentreThenTheCarPictureANoteAndTheFullScreenPicture() throws Exception {
        // the host: a camera app, and the camera permission granted
        ResolveInfo camera = new ResolveInfo();
        // Without a resolvable activity for ACTION_IMAGE_CAPTURE the app would find no camera to
        // start.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.host";
        camera.activityInfo.name = "camera.host.Capture";
        shadowOf(App.getAppContext().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The permission is granted ahead of time, so the tap goes straight to the camera intent
        // without a request dialog.
        shadowOf(App.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        MainActivity main = HostApp.loggedInHome().get();
        View screen = HostApp.openFromDrawer(main, R.id.text_view_practical_information, PracticalInformationTabHostFragment.class);
        // The opening hours show only when the centre has access data; the assertion follows
        // whichever the test data has.
        assertEquals(SharedPreferencesStorage.getCenter().getAccess() != null,
                ((TextView) screen.findViewById(R.id.text_view_opening_hours)).getText().length() > 0);
        // The car location part of the screen is added later, so its take-picture layout is polled
        // for.
        assertTrue(HostApp.idleUntil(() -> screen.findViewById(R.id.layout_take_picture) != null));

        screen.findViewById(R.id.layout_take_picture).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // A 40 by 30 bitmap stands for the photo; its width is checked again on the full screen.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The camera's result is sent as a bitmap in the "data" extra, as the image capture intent
        // returns a small picture without an output file.
        shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        ImageView shown = screen.findViewById(android.R.id.icon);
        assertTrue(HostApp.idleUntil(() -> shown.getDrawable() instanceof BitmapDrawable));
        // Once a picture exists, the button's label changes to ask for another one.
        assertEquals(main.getString(R.string.take_another_picture),
                ((TextView) screen.findViewById(R.id.text_view_take_picture)).getText().toString());

        screen.findViewById(R.id.layout_write_note).performClick();
        EditText note = screen.findViewById(R.id.edit_text_write_note);
        note.setText("Niveau -2, pilier B7");
        // The note is committed on the keyboard's done action; the text alone is not saved.
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Niveau -2, pilier B7", ((TextView) screen.findViewById(R.id.text_view_write_note)).getText().toString());
        // The note is both shown in its text view and stored in the shared preferences.
        assertEquals("Niveau -2, pilier B7", SharedPreferencesStorage.getCarLocationNote());

        // the picture is saved in the background; then a tap shows it full screen
        java.io.File saved = new java.io.File(main.getFilesDir(), "car.jpg");
        // The file is written off the main thread, so the test polls until it is non-empty before
        // tapping the picture.
        assertTrue(HostApp.idleUntil(() -> saved.length() > 0));
        shown.performClick();
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(PictureFullScreenActivity.class.getName(), full.getComponent().getClassName());
        PictureFullScreenActivity fullScreen = Robolectric.buildActivity(PictureFullScreenActivity.class, full).setup().get();
        // The activity must not finish at once, which it would if the picture could not be shown.
        assertFalse(fullScreen.isFinishing());
        ImageView big = (ImageView) ((ViewGroup) fullScreen.findViewById(android.R.id.content)).getChildAt(0);
        // The full-screen picture is the one taken: 40 pixels wide, like the bitmap returned by
        // the camera.
        assertEquals(40, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
    }

    private static SearchView searchView(View view) {
        // Depth first, a SearchView is returned as soon as one is met, and its own children are
        // not searched.
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        // A view that is not a ViewGroup has no children, so the loop does not run for it.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SearchView found = searchView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // null when the tree holds no SearchView yet, which lets idleUntil keep polling.
        return null;
    }
}
