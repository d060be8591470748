/*
 * Opens a map screen whose starting focus (a POI id, an Afapark parking preselection or a custom
 * course) comes from intent extras that the buildWithParams factories write. onCreate reads those
 * extras into three focus fields and then binds to MapService. Once the service connects, the
 * connection builds a MapwizeFragment from those fields, hands it the service and shows it in the
 * content view. replaceMapFragment is a separate static helper that gives MainActivity a new
 * MapwizeFragment for its container, or null. onDestroy releases the binding that onCreate made.
 */
package fr.zenrevan.chorus.map;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.map.mapwize.MapwizeFragment;

import timber.log.Timber;

public class MapActivity extends BaseFragmentActivity implements CustomActionBar{

    /**
     * Stays null until onServiceConnected assigns it.
     */
    private MapService mMapService ;
    /**
     * onCreate fills these from the extras. At most one of the two flags is true, and
     * focused_ShopId is 0 whenever no POI is focused.
     */
    private boolean focused_CustomCourse = false;
    private boolean focused_AfaparkParking = false;
    private int focused_ShopId = 0;

    /**
     * A connection puts a new MapwizeFragment in place of any shown one (one restored after a
     * rotation has no service), built from the focus fields that onCreate has already set.
     */
    private ServiceConnection mMapServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mMapService = ((MapService.LocalBinder)service).getService();
            MapwizeFragment crtFragment = MapwizeFragment.newInstance(focused_CustomCourse, focused_ShopId, focused_AfaparkParking);
            crtFragment.setMapService(mMapService);

            Timber.d("Link with service - cc:"+focused_CustomCourse+", shopid:"+focused_ShopId+", afa:"+focused_AfaparkParking);

            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, crtFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
        // Nothing is cleared here, so mMapService keeps the service it last received.
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Returns true for any context, null included.
     */
    public static boolean isLibraryAvailable(Context c) {
        return true;
    }

    /**
     * Returns a MapwizeFragment linked to mSService for the caller to place. It returns null when
     * the container already shows a MapwizeFragment (the drawer is asked to close instead) or when
     * mSService is null (a short toast is shown). The fragment is built with the no-argument
     * constructor, not newInstance.
     */
    public static Fragment replaceMapFragment(MainActivity parentActivity, MapService mSService) {
        Fragment presentFragment =  parentActivity.getSupportFragmentManager().findFragmentById(R.id.container);

        // Close drawer if already on the map fragment.
        if (presentFragment instanceof MapwizeFragment) {
            parentActivity.shouldCloseDrawer();
        } else {
            MapwizeFragment newFragment = new MapwizeFragment();

            if(mSService != null) {
                newFragment.setMapService(mSService);
                return newFragment;

            } else {
                Toast.makeText(parentActivity, R.string.unavailable_map_now, Toast.LENGTH_SHORT).show();
            }
        }
        return null;
    }

    /**
     * An id of 0 or less adds no focus extra, so the map opens with the default focus.
     */
    public static Intent buildWithParamsWithPoiIdSelected(Context context, int poiIdMayBeZero) {
        return MapActivity.buildWithParams(context, false,false,poiIdMayBeZero);
    }
    public static Intent buildWithParamsWithCustomCourseSelected(Context context) {
        return MapActivity.buildWithParams(context, true,false,null);
    }

    public static Intent buildWithParamsWithAfaparkSelected(Context context) {
        return MapActivity.buildWithParams(context, false, true,null);
    }

    /**
     * Always sets map_crt, which onCreate requires, and then at most one focus extra, checked in
     * the order POI id, Afapark, custom course. Example: an id of 12 with afapark true yields only
     * map_focusedPoiId=12.
     */
    private static Intent buildWithParams(Context context, boolean customCourse, boolean afapark,Number poiIdMayBeZero) {
        //-- Build
        Intent i = new Intent(context, MapActivity.class);
        i.putExtra("map_crt", "MapActivity");

        //-- Add params : only one parameter poi id, afapark parking or custom course, in that order of priority
        if(poiIdMayBeZero!=null && poiIdMayBeZero.intValue() > 0) {
            i.putExtra("map_focusedPoiId", poiIdMayBeZero.intValue());	// Focus on a POI

        } else if(afapark) {
            // Only the presence of this value matters, because onCreate checks the string for
            // non-null and ignores its content.
            i.putExtra("map_preselectParkingAFAPARK", "t");
        } else if(customCourse) {
            i.putExtra("map_preselectCustomCourse", "t"); // Preselect the custom course
        }
        return i;
    }

    /**
     * This activity must always be build with params with buildWithParams, where there is checks
     *
     * @param savedInstanceState view saved state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check on launch that the activity was built with buildWithParams
        Bundle b = getIntent().getExtras();
        // Both branches reject intents not made by buildWithParams, so the activity fails at
        // creation instead of opening without a focus.
        if(b == null) {
            throw new IllegalArgumentException("A MapActivity has to be builded with buildWithParams");

        } else if(b.get("map_crt") == null) {
            throw new IllegalArgumentException("A MapActivity has to be builded with buildWithParams");

        } else {
            // getInt returns 0 when the extra is absent, so only a positive id selects POI focus.
            // The branch order matches the priority in buildWithParams.
            if(b.getInt("map_focusedPoiId") > 0) {
                Timber.d("MapActivity onCreate - map_focusedPoiId");
                focused_ShopId = b.getInt("map_focusedPoiId");
                focused_CustomCourse = false;
                focused_AfaparkParking = false;

            } else if(b.getString("map_preselectParkingAFAPARK") != null) {
                Timber.d("MapActivity onCreate - map_preselectParkingAFAPARK");
                focused_ShopId = 0;
                focused_CustomCourse = false;
                focused_AfaparkParking = true;

            } else if(b.getString("map_preselectCustomCourse") != null) {
                Timber.d("MapActivity onCreate - map_preselectCustomCourse");
                focused_ShopId = 0;
                focused_CustomCourse = true;
                focused_AfaparkParking = false;

            } else {
                // Reached when only map_crt was set, for example after a POI id of 0. All focus is
                // cleared.
                Timber.d("MapActivity onCreate - default");
                focused_ShopId = 0;
                focused_CustomCourse = false;
                focused_AfaparkParking = false;
            }
        }

        // Binding comes last so the focus fields are set before onServiceConnected reads them.
        // Both run on the main thread, so the callback cannot arrive before onCreate returns.
        attachMapService();
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in attachMapService. With BIND_AUTO_CREATE, the service may
        // stop once no bound clients remain.
        unbindService(mMapServiceConnection);
        super.onDestroy();
    }

    private void attachMapService(){
        // BIND_AUTO_CREATE starts MapService if it is not running, so the connection is made even
        // when no other component started the service.
        bindService(new Intent(MapActivity.this, MapService.class),
                mMapServiceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs the request and result codes, then defers to the base class.
        Timber.d("onActivityResult "+requestCode+","+resultCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        return new AbstractCustomActionBar(false, true, null, getString(R.string.nd_map)) {

            @Override
            public void goBack() {
                // Runs the base back handling first and then the activity's own back press, so
                // every goBack triggers both.
                super.goBack();
                MapActivity.this.onBackPressed();
            }
        };
    }
}
