/*
 * Keeps one shared controller for the main screen's top bar: it builds the options menu with a
 * styled search field and a tinted parking button, and reacts to search typing and focus. It
 * registers itself on the event bus when first created and posts a parking event when that button
 * is tapped. The host activity is supplied through setMainActivity, and the search callbacks use
 * it to show or hide its search fragment and lock the drawer. The left-menu flag, set by
 * openLeftMenu and closeLeftMenu, decides whether the menu is built at all.
 */
package fr.zenrevan.chorus.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.Center;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * class to manage all the topbar menus
 */
public class TopbarMenuManager implements View.OnFocusChangeListener, SearchView.OnQueryTextListener {
    private static TopbarMenuManager sInstance;
    /**
     * Set by setMainActivity; onQueryTextChange tolerates null here, but onFocusChange expects it
     * to be set.
     */
    private MainActivity mMainActivity = null;
    private boolean leftMenuOpened = false;
    /**
     * Kept from the last menu build so that focus changes can hide and restore it; null before the
     * first build.
     */
    private MenuItem parkingItem = null;

    private TopbarMenuManager() {
        BusProvider.getInstance().register(this);
    }

    public static TopbarMenuManager getInstance() {
        if (sInstance == null) {
            sInstance = new TopbarMenuManager();
        }
        return sInstance;
    }

    public void setMainActivity(MainActivity activity) {
        mMainActivity = activity;
    }

    public void openLeftMenu() {
        leftMenuOpened = true;
    }

    public void closeLeftMenu() {
        leftMenuOpened = false;
    }

    public boolean isLeftMenuOpened() {
        return leftMenuOpened;
    }

    public void onCreateOptionsMenuDefault(Context context, Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        // While the left menu is open nothing is inflated, so the top bar shows no items.
        if (leftMenuOpened) {
            return;
        }

        inflater.inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The search field's inner views are found by framework id name; getIdentifier gives 0
        // when the name is absent, and findViewById then returns null, hence the null checks.
        TextView searchText = (TextView) searchView
                .findViewById(context.getResources().getIdentifier(
                        "android:id/search_src_text", null, null));
        if (null!=searchText) {
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.large_text));
            searchText.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
            searchText.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
        }
        searchView.setQueryHint(context.getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);
        searchView.setOnQueryTextFocusChangeListener(this);

        View vueRecherche = searchView.findViewById(context.getResources().getIdentifier("android:id/search_plate", null, null));
        if (vueRecherche != null) {
            vueRecherche.setBackgroundColor(Color.WHITE);
        }

        parkingItem = menu.findItem(R.id.parking);
        parkingItem.setVisible(showParking());
        // Assumes the parking icon is a StateListDrawable whose current state is a LayerDrawable
        // with a background layer; mutate keeps the center color tint from spreading to other
        // users of the same drawable.
        StateListDrawable drawable = (StateListDrawable) parkingItem.getIcon();
        Center center = SharedPreferencesStorage.getCenter();
        if (null!=center) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable.getCurrent();
            Drawable shape = layerDrawable.findDrawableByLayerId(R.id.background);
            shape.mutate().setColorFilter(center.getMainColor(), PorterDuff.Mode.SRC_IN);
        }
        parkingItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning true marks the click as handled after posting the parking event.
                BusProvider.getInstance().post(new Event.OpenParkingAFAPARK());
                return true;
            }
        });
    }

    // FIXME : weird code...
    private boolean showParking() {
        // Every case returns true, so the item is shown whatever the configured parking type.
        switch (Config.PARAM_Type_Parking) {
            case 1:
                return true;
            case 2:
                return true;
            case 0:
            default:
                return true;
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // No fragment work is done without an activity or after it has stopped, since committing a
        // transaction after state is saved throws.
        if (mMainActivity == null || mMainActivity.isStopped()) {
            return false;
        }
        // Non-blank text shows the search fragment if it is hidden and forwards the query. Blank
        // text hides the fragment and returns false, so the SearchView applies its default
        // handling.
        if (StringUtils.isNotBlank(newText)) {
            if (!mMainActivity.getSearchFragment().isVisible()) {
                mMainActivity.getSupportFragmentManager().beginTransaction()
                        .show(mMainActivity.getSearchFragment()).setTransition(FragmentTransaction.TRANSIT_ENTER_MASK).commit();
            }
            mMainActivity.getSearchFragment().onQueryTextChange(newText);
            return true;
        } else {
            mMainActivity.getSupportFragmentManager().beginTransaction()
                    .hide(mMainActivity.getSearchFragment()).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
        }
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // While the search field has focus, the drawer is locked closed and the parking button
        // hidden. Losing focus reverses both and hides the search fragment if it is shown.
        if (hasFocus) {
            mMainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (parkingItem != null) {
                parkingItem.setVisible(false);
            }
        } else {
            mMainActivity.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if (mMainActivity.getSearchFragment().isVisible() && !mMainActivity.isStopped()) {
                mMainActivity.getSupportFragmentManager().beginTransaction()
                        .hide(mMainActivity.getSearchFragment()).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
            }
            if (parkingItem != null) {
                parkingItem.setVisible(showParking());
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView's default behavior.
        return false;
    }
}
