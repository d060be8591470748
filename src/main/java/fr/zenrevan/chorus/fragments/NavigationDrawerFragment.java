/*
 * Builds and maintains the left navigation drawer menu. It inflates the drawer layout, looks up
 * the section views, and shows or hides each section based on Config flags, the center stored in
 * SharedPreferencesStorage, and what DataHandler reports. The host activity must implement
 * ActionBarActivity, which onAttach checks, and must call setUp with its DrawerLayout before the
 * drawer can be opened, closed or locked. Bus events rerun updateSections on the UI thread, and
 * each run rebuilds the service rows. The two setSelected overloads keep the highlighted entry
 * consistent across the fixed sections and the dynamic service rows.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.interfaces.ActionBarActivity;
import fr.zenrevan.chorus.model.Service;
import fr.zenrevan.chorus.util.TopbarMenuManager;
import fr.zenrevan.chorus.util.UiUtils;
import fr.zenrevan.chorus.views.CustomCourseImageView;
import fr.zenrevan.chorus.views.MenuServiceItemView;
import fr.zenrevan.chorus.views.UnderlinedTextView;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Navigation menu, sits from the left and manage all events with the menu
 */
public class NavigationDrawerFragment extends AbstractFragment {
	/**
	 * Section views found in onViewCreated; updateSections switches each of them between VISIBLE
	 * and GONE.
	 */
	private View mLayoutCinemaSection;
	private View mLayoutRestaurantsSection;
	private View mLayoutEventsSection;
	private View mLayoutEntertainment;
	private View mLayoutGamesSection;
	/**
	 * Holds one MenuServiceItemView per resolvable menu service; setUpServices empties and refills
	 * it, so its children are replaced on every update.
	 */
	private ViewGroup mServiceContainer;
	private View mLayoutMyPlay;
	private View mLayoutStepin;
	private View mLayoutPrivacy;
	private View mLayoutCritizrSection;
	private View mLayoutCatalog;
	private View mLayoutDebugBecon;
	/**
	 * Parent whose descendants setSelected clears in one call through dispatchSetSelected(false)
	 * before marking a single view as selected.
	 */
	private ViewGroup mLayoutContainer;

	/**
	 * Host activity, set in onAttach; it becomes the callback of the service rows only when it is
	 * a MainActivity.
	 */
	private ActionBarActivity mActivity;
	private CustomCourseImageView mCustomCourseImageView;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * Both are assigned in setUp and are null until then, which isDrawerOpen, openDrawer and
	 * closeDrawer check for.
	 */
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	/**
	 * Field whose keyboard is hidden when the drawer finishes opening; may be null, in which case
	 * nothing is hidden.
	 */
	private EditText mCurrentEditText;

	/**
	 * Set from outside through setClosing and reset to false whenever the drawer finishes opening.
	 */
	private boolean mClosing;


	@Override
	public boolean registerBus() {
		return true;
	}



	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Fails at attach time, so later code can rely on mActivity being an ActionBarActivity.
		if (!(activity instanceof ActionBarActivity)) {
			throw new IllegalArgumentException(activity + " must implement ActionBarActivity");
		}
		mActivity = (ActionBarActivity)activity;
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Opts into options-menu callbacks, so action-bar item clicks reach onOptionsItemSelected
		// and from there the drawer toggle.
		setHasOptionsMenu(true);
	}



	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Timber.d("onViewCreated");
		// These lookups must come before setUpServices and initGui, which use mServiceContainer
		// and the section fields.
		mLayoutContainer = (ViewGroup)findViewById(R.id.container);
		mLayoutEventsSection = findViewById(R.id.text_view_events);
		mLayoutEntertainment = findViewById(R.id.layout_entertainment);
		mLayoutRestaurantsSection = findViewById(R.id.text_view_restaurants);
		mLayoutCinemaSection = findViewById(R.id.text_view_cinema);
		mLayoutGamesSection = findViewById(R.id.text_view_games);
		mServiceContainer = (ViewGroup)findViewById(R.id.service_container);
		mLayoutDebugBecon = findViewById(R.id.text_view_debugbeacon);
		mLayoutMyPlay = findViewById(R.id.text_view_my_play);
		mLayoutCritizrSection = findViewById(R.id.text_view_critizr);
		mLayoutPrivacy = findViewById(R.id.text_view_privacy);
		mLayoutStepin = findViewById(R.id.text_view_stepin);

		// First fill of the service rows from the stored center; updateSections rebuilds them
		// whenever data changes.
		setUpServices();

		mLayoutCatalog = findViewById(R.id.text_view_catalogs);
		// Must be found before initGui, which posts work on this view.
		mCustomCourseImageView = (CustomCourseImageView) findViewById(R.id.custom_course_image_view);

		initGui();
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		mDrawerToggle.onConfigurationChanged(newConfig);
	}



	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home/app-icon click and opens or closes the drawer; all other
		// items fall through to the default handling.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/* *********************************************************************
	 * **************************	E V E N T S ******************************
	 ********************************************************************/

	@Subscribe
	public void onNewsListUpdated(Event.NewsListUpdated event) {
		// Otto delivers on the posting thread, which may not be the main thread, so the view
		// changes are posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSections();
			}
		});
	}

	@Subscribe
	public void onShopsListUpdated(Event.ShopsListUpdated event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSections();
			}
		});
	}

	@Subscribe
	public void onCatalogsListUpdated(Event.CatalogsListUpdated event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSections();
			}
		});
	}

	@Subscribe
	public void onLoadingCompleted(Event.LoadingCompleted event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSections();
			}
		});
	}

	@Subscribe
	public void onServicesListUpdated(Event.ServicesListUpdated event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSections();
			}
		});
	}

	@Subscribe
	public void onCenterUpdated(Event.CenterUpdated event) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateSections();
			}
		});
	}

	@Subscribe
	public void onCustomCourseSizeUpdated(Event.CustomCourseUpdated event) {
		// Unlike the handlers above, this one touches the view directly on the posting thread,
		// reading the size from preferences each time.
		mCustomCourseImageView.setCustomCourseSize(SharedPreferencesStorage.getPreferencesCustomCourseSize());
	}

	/* *********************************************************************
	 * **************************	P U B L I C	  ************************
	 ********************************************************************/

	public boolean isDrawerOpen() {
		// Returns false while setUp has not run yet.
		return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}



	public void closeDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}



	public void openDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.openDrawer(mFragmentContainerView);
		}
	}



	/**
	 * Users of this fragment must call this method to set up the navigation drawer interactions.
	 *
	 * @param fragmentId   The android:id of this fragment in its activity's layout.
	 * @param drawerLayout The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// The view the DrawerLayout opens and closes is this fragment's container in the activity
		// layout, found by fragmentId.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		mDrawerToggle = new ActionBarDrawerToggle(
				getActivity(),                    /* host Activity */
				mDrawerLayout,                    /* DrawerLayout object */
				R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
				R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
				R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				// The close can finish after the fragment is detached; in that case the menu
				// manager and the options menu are left untouched.
				if (!isAdded()) {
					return;
				}
				TopbarMenuManager.getInstance().closeLeftMenu();
				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}



			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Reset before the isAdded check, so the flag clears even when the fragment is no
				// longer attached.
				mClosing = false;

				if (!isAdded()) {
					return;
				}

				// Hides the soft keyboard of the last registered field so it does not stay over
				// the open drawer.
				if (mCurrentEditText != null) {
					UiUtils.hideKeyboard(getActivity(), mCurrentEditText);
				}

				TopbarMenuManager.getInstance().openLeftMenu();

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// Defer code dependent on restoration of previous instance state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				// Posted so that syncState runs after layout and state restoration, which lets the
				// drawer icon match the drawer's real open or closed state.
				mDrawerToggle.syncState();
			}
		});

		// Without this registration, the onDrawerOpened and onDrawerClosed overrides above never
		// fire.
		mDrawerLayout.addDrawerListener(mDrawerToggle);
	}



	/**
	 * Set the selected View
	 *
	 * @param viewID the specified view
	 */
	public void setSelected(int viewID) {
		// When the id is found, all views under mLayoutContainer are deselected first and then the
		// target is selected. The service rows below are deselected in every case, even when the
		// id is not found.
		View view = findViewById(viewID);
		if (view != null) {
			mLayoutContainer.dispatchSetSelected(false);
			view.setSelected(true);
		}

		for ( int i = 0; i < mServiceContainer.getChildCount(); i++) {
			View v = mServiceContainer.getChildAt(i);
			if (v != null) {
				v.setSelected(false);
			}
		}
	}


	/**
	 * Set the select view
	 *
	 * @param service the service whose menu item is selected
	 */
	public void setSelected(Service service) {
		// Rows are matched by service id. For example, with rows for ids 3, 7 and 9 and a service
		// with id 7, row 3 is set false, row 7 clears the container and is set true, and row 9 is
		// set false. The parameter service is dereferenced for each row.
		for ( int i = 0; i < mServiceContainer.getChildCount(); i++) {
			View v = mServiceContainer.getChildAt(i);
			if (v != null && v instanceof MenuServiceItemView) {
				MenuServiceItemView itemView = (MenuServiceItemView)v;
				if(itemView.getData() != null && itemView.getData().getId() == service.getId()){
					mLayoutContainer.dispatchSetSelected(false);
					v.setSelected(true);
				} else {
					v.setSelected(false);
				}
			}
		}
	}


	/**
	 * Definie the lock mode of the drawer
	 * @param mode the specified locks mode
	 */
	public void setDrawerLockMode(int mode) {
		// Takes a DrawerLayout lock-mode constant and relies on setUp having set mDrawerLayout.
		mDrawerLayout.setDrawerLockMode(mode);
	}



	/**
	 * @param editText define the current edit text
	 */
	public void setCurrentEditText(EditText editText) {
		mCurrentEditText = editText;
	}



	public void setClosing(boolean closing) {
		mClosing = closing;
	}



	/* *********************************************************************
 	* **************************	 P R I V A T E	  ***********************
 	********************************************************************/

	private void showGlobalContextActionBar() {
	}


	private void initGui() {
		// Runs 2000 ms later and only if DataHandler has an instance; if it has none, the bus
		// handlers are left to refresh the sections.
		mCustomCourseImageView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (DataHandler.getInstance() != null) {
					mCustomCourseImageView.setCustomCourseSize(SharedPreferencesStorage.getPreferencesCustomCourseSize());
					updateSections();
				}
			}
		}, 2000);


		// Remove section and icon if the center doesn't have gift card enabled
		if (!SharedPreferencesStorage.hasGiftCard()) {
			// When the gift card row is hidden, the catalog row's underline color is set to 0 as
			// well.
			getView().findViewById(R.id.text_view_present_card).setVisibility(View.GONE);
			((UnderlinedTextView)getView().findViewById(R.id.text_view_catalogs)).setUnderlineColor(0);
		}

		// If the mall has no longer a map service, remove the view.
		if (!Config.hasMap()) {
			getView().findViewById(R.id.view_map).setVisibility(View.GONE);
		}
	}



	private void updateSections() {
		// Each section is set explicitly to VISIBLE or GONE, so repeated calls follow the latest
		// data in both directions.
		if(!Config.hasMyPlay()){
			mLayoutMyPlay.setVisibility(View.GONE);
		}else{
			mLayoutMyPlay.setVisibility(View.VISIBLE);
		}

		if(!Config.hasCritizer()) {
			mLayoutCritizrSection.setVisibility(View.GONE);
		} else {
			mLayoutCritizrSection.setVisibility(View.VISIBLE);
		}

		if(!Config.hasSTEPIN()){
			mLayoutStepin.setVisibility(View.GONE);
		}else{
			mLayoutStepin.setVisibility(View.VISIBLE);
		}

		// Events
		if (!DataHandler.getInstance().hasEvents()) {
			mLayoutEventsSection.setVisibility(View.GONE);
		} else {
			mLayoutEventsSection.setVisibility(View.VISIBLE);
		}


		// Restaurants
		if (!DataHandler.getInstance().hasRestaurants()) {
			mLayoutRestaurantsSection.setVisibility(View.GONE);
		} else {
			mLayoutRestaurantsSection.setVisibility(View.VISIBLE);
		}

		// Catalogs
		if (!DataHandler.getInstance().hasCatalogs()) {
			mLayoutCatalog.setVisibility(View.GONE);
		} else {
			mLayoutCatalog.setVisibility(View.VISIBLE);
		}

		// Cinema
		if (SharedPreferencesStorage.getCenter() == null
		|| (SharedPreferencesStorage.getCenter() != null && SharedPreferencesStorage.getCenter().getCinema() == null)) {
			mLayoutCinemaSection.setVisibility(View.GONE);
		} else {
			mLayoutCinemaSection.setVisibility(View.VISIBLE);
		}

		// Games
		if (!DataHandler.getInstance().hasGames()) {
			mLayoutGamesSection.setVisibility(View.GONE);
		} else {
			mLayoutGamesSection.setVisibility(View.VISIBLE);
		}

		// Privacy
		if (!DataHandler.getInstance().hasPrivacy()) {
			mLayoutPrivacy.setVisibility(View.GONE);
		} else {
			mLayoutPrivacy.setVisibility(View.VISIBLE);
		}

		// Rebuilds the service rows, which also drops any selection state they held.
		setUpServices();

		// Should we display entertainment ?
		if (mLayoutRestaurantsSection.getVisibility() == View.VISIBLE
			|| mLayoutCinemaSection.getVisibility() == View.VISIBLE) {

			mLayoutEntertainment.setVisibility(View.VISIBLE);
		} else {
			mLayoutEntertainment.setVisibility(View.GONE);
		}

		// Beacon debug view
		if (Config.DEBUG_BEACON) {
			mLayoutDebugBecon.setVisibility(View.VISIBLE);
		} else {
			mLayoutDebugBecon.setVisibility(View.GONE);
		}
	}



	private void setUpServices() {
		// Clearing first stops the rows from being duplicated on each call.
		mServiceContainer.removeAllViews();

		if (SharedPreferencesStorage.getCenter() != null) {
			// Rows follow the order of the center's menu service ids, and ids that loadService
			// does not resolve are skipped. For example, ids [4, 8] with only 4 loaded give one
			// row.
			ArrayList<Integer> servicesIds = SharedPreferencesStorage.getCenter().getMenuServices();

			if (servicesIds != null && servicesIds.size() > 0) {
				for (int serviceId : servicesIds) {
					Service service = DataHandler.getInstance().loadService(serviceId);
					if (service != null) {
						MenuServiceItemView menuServiceItemView = new MenuServiceItemView(getActivity());
						menuServiceItemView.setData(service);

						// Rows get a click callback only when the host is a MainActivity;
						// otherwise they are added without one.
						if (mActivity != null && mActivity instanceof MainActivity) {
							menuServiceItemView.setCallback((MainActivity) mActivity);
						}

						mServiceContainer.addView(menuServiceItemView);
					}
				}
			}
		}
	}
}
