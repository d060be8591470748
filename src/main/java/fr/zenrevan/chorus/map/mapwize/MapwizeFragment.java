/*
 * Hosts an indoor map screen built on the Mapwize SDK: it fetches access and the venue, builds an
 * MWZMapView, and styles and promotes places picked through facets, search results or a focused
 * shop passed as arguments. State lives in the context fields (selected places, center place,
 * facet checks, itinerary mode), and every change funnels through redrawContext, which wipes
 * markers and styles and reapplies them. Map listener callbacks are posted to uiHandler and mostly
 * close the details box through showOrHideBoxFor, which slides a place summary and the footer up
 * or down. Search and itinerary screens are launched for results, and an itinerary result becomes
 * legs that onItineraryNext walks through with activateCurrentItiStep. Position updates from
 * MapService push a user position and keep the locate bar visible for three seconds.
 */
package fr.zenrevan.chorus.map.mapwize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.beacon.afapark.BeaconMillenaireManager;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.map.MapService;
import fr.zenrevan.chorus.map.MapServiceDelegate;
import fr.zenrevan.chorus.map.mapwize.facet.Facet;
import fr.zenrevan.chorus.map.mapwize.facet.FacetReference;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.TopbarMenuManager;

import io.mapwize.mapwize.MWZApi;
import io.mapwize.mapwize.MWZBounds;
import io.mapwize.mapwize.MWZCallback;
import io.mapwize.mapwize.MWZCoordinate;
import io.mapwize.mapwize.MWZDirection;
import io.mapwize.mapwize.MWZDirectionOptions;
import io.mapwize.mapwize.MWZDirectionPoint;
import io.mapwize.mapwize.MWZMapOptions;
import io.mapwize.mapwize.MWZMapView;
import io.mapwize.mapwize.MWZMapViewListener;
import io.mapwize.mapwize.MWZPlace;
import io.mapwize.mapwize.MWZTranslation;
import io.mapwize.mapwize.MWZUserPosition;
import io.mapwize.mapwize.MWZVenue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Acts both as MapServiceDelegate, receiving position updates and answering geoloc queries, and as
 * the map view's listener once onMapLoadingComplete registers it.
 */
public class MapwizeFragment extends AbstractFragment implements MapServiceDelegate, MWZMapViewListener {
	/**
	 * Argument keys written by newInstance; onAttach reads the custom course and shop id keys.
	 */
	private static final String FOCUSED_CUSTOM_COURSE_KEY = "focused_custom_course_key";
	private static final String FOCUSED_SHOP_ID_KEY = "focused_shop_id_key";
	private static final String FOCUSED_AFAPARK_PARKING_PLACE_KEY = "focused_AFAPARK_parking_place_key";
	
	/**
	 * Request codes matched in onActivityResult to route a result to onResultSearch or
	 * onResultItinerary.
	 */
	private static final int REQUESTCODE_SEARCH = 1;
	private static final int REQUESTCODE_ITINERARY = 2;
	
	/**
	 * Must be set through setMapService before onAttach, since facet building and the shop id
	 * focus path use it there.
	 */
	private MapService mMapService;
	/**
	 * The host activity captured in onAttach and handed out for permission requests.
	 */
	private Activity mActivityBrut;
	
	private MenuItem mMenuSearch;
	private MenuItem mMenuFavorite;
	private MenuItem mMenuItinerary;
	/**
	 * Built with no looper argument, so it runs on the looper of the thread that created the
	 * fragment; map callbacks post their view work through it.
	 */
	private Handler uiHandler = new Handler();
	/**
	 * False until the map view reports onMapLoaded; before that _redrawContext only hides the
	 * footer.
	 */
	private boolean mapLoaded = false;

	private ProgressBar mProgressBar;
	/**
	 * Bottom margin given to the map while the footer bar is shown, added to the details box
	 * height when the box opens.
	 */
	private static final int FOOTER_HEIGHT = 50;
	private RelativeLayout mFooter;
	private RelativeLayout mBarreItinerary;
	private Button mBarreItineraryButton;
	private RelativeLayout mBarreMeLocaliser;
	private Button mBarreMeLocaliserButton;
	/**
	 * Footer section with step and calorie counts, shown only in itinerary mode.
	 */
	private RelativeLayout mBarrePasCalories;
	private TextView mBarrePasCaloriesPas;
	private TextView mBarrePasCaloriesCalories;
	
	// Detail box
	private RelativeLayout mBoxDetails;
	private ImageView mBoxDetailsPicto;
	private TextView mBoxDetailsText;
	private TextView mBoxDetailsBadge;

	// Iti box
	private RelativeLayout mBoxHeaderIti;
	private Button mBoxHeaderItiNextButton;
	private TextView mBoxHeaderItiNextValue;
	private Button mBoxHeaderItiCancelButton;
	/**
	 * Image loader options for the details box picture: a stub while fetching and a placeholder
	 * for empty or failed URLs.
	 */
	private DisplayImageOptions imageOpt = new DisplayImageOptions.Builder()
			.showStubImage (R.drawable.mw_loading)
			.showImageForEmptyUri (R.drawable.mw_not_available)
			.showImageOnFail (R.drawable.mw_not_available)
			.build ();

	// Mapwize objects
	private MWZMapView mMapView;
	
	// Data of the context
	private ArrayList<MWZPlace> contextSelectedPlaces = new ArrayList<>();
	/**
	 * Place the map centers on at zoom 19 when built and when redrawContext is asked to recenter;
	 * null leaves the venue default.
	 */
	private MWZPlace contextCenterPlace = null;
	/**
	 * Places promoted by the last redraw, reapplied each time the details box closes.
	 */
	private ArrayList<MWZPlace> contextToPromote = new ArrayList<>();
	/**
	 * True while an itinerary is shown; it hides the search and favorite menus and switches the
	 * footer to steps and calories.
	 */
	private boolean contextModeItinerary = false;
	/**
	 * When true the search and favorite menu items are shown in normal mode; onAttach sets it true
	 * and clears it when the arguments focus a course or a shop.
	 */
	private boolean contextFromMenu = false;
	/**
	 * Identifiers styled as highlighted by the last redraw, used as a set and to deduplicate
	 * places reached through several facets.
	 */
	private HashMap<String, Boolean> contextHighlighted = new HashMap<> ();
	/**
	 * Last search result map; cleared when facets or favorites take over.
	 */
	private HashMap<String, Object> contextAutosearch = null;
	/**
	 * Origin, steps and accessibility choice of the last itinerary, kept so the itinerary screen
	 * can be reopened with them.
	 */
	private HashMap<String, String> contextItiOrigin = null;
	private ArrayList<HashMap<String, String>> contextItiSteps = null;
	private boolean contextItiHandicapSelected = false;
	
	// Iti information
	private int currentItiStep = 0;
	/**
	 * Legs returned by the direction request; currentItiStep indexes the leg on screen.
	 */
	private MWZDirection[] currentIti = null;
	
	// Details box item
	private String boxDetailsId = null;
	/**
	 * Shop id string of the place in the details box, or null when the place carries none.
	 */
	private String boxDetailsIdData = null;
	/**
	 * Whether the boxed place was highlighted before it was selected, so its style can go back to
	 * highlighted or default when the box closes.
	 */
	private boolean boxDetailsWasHighlighted = false;
	
	// Facets
	private final ArrayList<Facet> facetsList = new ArrayList<> ();
	/**
	 * Favorite facet, also used by the favorite menu item and by the custom course focus; null
	 * when Facet.createFromMyFavorite returns none.
	 */
	private Facet faMyFavorite = null;
	
	/**
	 * Only one focus is stored: custom course takes precedence over the parking flag, and both
	 * over the shop id, where zero or less means no shop focus. All three keys are always written
	 * so onAttach reads defined values. For example (false, 42, true) stores the parking flag and
	 * shop id 0.
	 */
	public static MapwizeFragment newInstance(final boolean focusCustomCourse, final int shopId, final boolean focusAfaparkParking) {
		MapwizeFragment fragment = new MapwizeFragment();
		Bundle args = new Bundle();
		if(focusCustomCourse) {
			args.putBoolean(FOCUSED_CUSTOM_COURSE_KEY, true);
			args.putInt(FOCUSED_SHOP_ID_KEY, 0);
			args.putBoolean(FOCUSED_AFAPARK_PARKING_PLACE_KEY, false);
		} else if(focusAfaparkParking) {
			args.putBoolean(FOCUSED_CUSTOM_COURSE_KEY, false);
			args.putInt(FOCUSED_SHOP_ID_KEY, 0);
			args.putBoolean(FOCUSED_AFAPARK_PARKING_PLACE_KEY, true);
		} else if(shopId > 0) {
			args.putBoolean(FOCUSED_CUSTOM_COURSE_KEY, false);
			args.putInt(FOCUSED_SHOP_ID_KEY, shopId);
			args.putBoolean(FOCUSED_AFAPARK_PARKING_PLACE_KEY, false);
		} else {
			args.putBoolean(FOCUSED_CUSTOM_COURSE_KEY, false);
			args.putInt(FOCUSED_SHOP_ID_KEY, 0);
			args.putBoolean(FOCUSED_AFAPARK_PARKING_PLACE_KEY, false);
		}
		fragment.setArguments(args);
		return fragment;
	}

	public MapwizeFragment() { }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Timber.d("onCreate");
		// Needed for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);
	}

	public void setMapService(MapService mapService) {
		mMapService = mapService;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The map view exists only once the venue has loaded, hence the null check.
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach (context);
		
		Timber.d("onAttach");
		// Both branches keep the context as the activity; a context that is not an activity leaves
		// mActivityBrut unchanged and is only logged.
		if (context instanceof MainActivity) {
			mActivityBrut = (Activity) context;
		} else if (context instanceof Activity) {
			mActivityBrut = (Activity) context;
		} else {
			Timber.w("onAttach on a not implemented Activity - " + context.getClass().getName());
		}

		// Iteration initialization
		contextSelectedPlaces.clear();
		// Each attach starts from a clean context, so state from an earlier attachment of the same
		// instance does not carry over.
		contextCenterPlace = null;
		contextFromMenu = true;
		contextModeItinerary = false;
		contextItiSteps = null;
		contextItiOrigin = null;
		contextItiHandicapSelected = false;
		
		// Facets must exist before the arguments are read, because the custom course focus uses
		// faMyFavorite.
		prepareFacetsAndAutocomplete();

		if (getArguments() != null) {
			boolean forceCenterCustom = getArguments ().getBoolean (FOCUSED_CUSTOM_COURSE_KEY);
			int forceShopId = getArguments ().getInt (FOCUSED_SHOP_ID_KEY);

			// Tracks identifiers already added, so a place reached under several keys is selected
			// once.
			HashMap<String,Boolean> alreadyInMap = new HashMap<> ();
			
			// Custom course focus turns on the favorite facet and centers on the first place
			// reached while iterating its maps; HashMap order decides which place that is.
			if (forceCenterCustom) {
				contextFromMenu = false;
				if (faMyFavorite != null) {
					faMyFavorite.checked = true;
					for (HashMap<Integer,MWZPlace> hms : faMyFavorite.places) {
						for (Integer ido : hms.keySet ()) {
							MWZPlace place = hms.get (ido);
							if (contextCenterPlace == null) {
								contextCenterPlace = place;
							}
						}
					}
				}
			} else if (forceShopId > 0) {
				// Shop focus selects every place linked to the shop id, and the first one reached
				// becomes the center.
				contextFromMenu = false;
				HashMap<Integer,MWZPlace> hmp = mMapService.MWGetPlaceFromDataId (String.valueOf (forceShopId));
				if (hmp != null && hmp.size () > 0) {
					for (Integer ido : hmp.keySet ()) {
						MWZPlace place = hmp.get (ido);
						if (! alreadyInMap.containsKey (place.getIdentifier ())) {
							if (contextCenterPlace == null) {
								contextCenterPlace = place;
							}
							contextSelectedPlaces.add (place);
							alreadyInMap.put (place.getIdentifier(), true);
						}
					}
				}
			}
		}
		
		AnalyticsUtils.getInstance ().tag (AnalyticsUtils.KLATPage.KLATPage_Plan_du_centre, null);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Timber.d("onCreateOptionsMenu");
	    // With the left menu open nothing is inflated, so the menu fields keep whatever they held
	    // before.
	    if (TopbarMenuManager.getInstance().isLeftMenuOpened()) {
            return;
	    }

		inflater.inflate(R.menu.menu_mapwize, menu);

		// All items start hidden; redrawContext decides which to show from the current mode.
		mMenuSearch = menu.findItem(R.id.search);
		mMenuSearch.setVisible(false);
		mMenuSearch.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				onOpenSearchMenu ();
				return true;
			}
		});
		mMenuFavorite = menu.findItem(R.id.myFavorite);
		mMenuFavorite.setVisible(false);
		mMenuFavorite.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						onMyFavoriteClick();
						return true;
					}
				});
		mMenuItinerary = menu.findItem(R.id.itinerary);
		mMenuItinerary.setVisible(false);
		mMenuItinerary.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						onItineraryEdit(false);
						return true;
					}
				});

		// Applies visibility right away; before the map has loaded this only hides the footer.
		redrawContext(false);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	final View fragmentLayout = inflater.inflate (R.layout.fragment_map_mapwize, container, false);

		// Link Android UI Dispatch
		mProgressBar = fragmentLayout.findViewById(R.id.progress);
		mFooter = fragmentLayout.findViewById(R.id.footer);
		mBarreItinerary = fragmentLayout.findViewById(R.id.action_itineraire);
		mBarreItineraryButton = fragmentLayout.findViewById(R.id.action_itineraire_button);
		mBarreMeLocaliser = fragmentLayout.findViewById(R.id.action_melocaliser);
		mBarreMeLocaliserButton = fragmentLayout.findViewById(R.id.button_melocaliser);
		mBarrePasCalories = fragmentLayout.findViewById(R.id.action_pascalories);
		mBarrePasCaloriesPas = fragmentLayout.findViewById(R.id.pascalories_pas);
		mBarrePasCaloriesCalories = fragmentLayout.findViewById(R.id.pascalories_calories);
		mBoxDetails = fragmentLayout.findViewById(R.id.details_box);
		mBoxDetailsPicto = fragmentLayout.findViewById(R.id.details_box_picto);
		mBoxDetailsText = fragmentLayout.findViewById(R.id.details_box_text);
		mBoxDetailsBadge = fragmentLayout.findViewById(R.id.details_box_badge);
		mBoxHeaderIti = fragmentLayout.findViewById(R.id.itiheader_box);
		mBoxHeaderItiNextButton = fragmentLayout.findViewById(R.id.itiheader_next_button);
		mBoxHeaderItiNextValue = fragmentLayout.findViewById(R.id.itiheader_next);
		mBoxHeaderItiCancelButton = fragmentLayout.findViewById(R.id.itiheader_cancel);
		
		// Mapwize Action
		mBoxDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View arg0) {
				onOpenPOIFromDetailsBox();
			}
		});
		mBoxHeaderItiNextButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View arg0) {
				onItineraryNext();
			}
		});
		// The footer itinerary button passes true, so the boxed place, if any, is offered as the
		// itinerary step.
		mBarreItineraryButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View arg0) {
				onItineraryEdit(true);
			}
		});
		mBoxHeaderItiCancelButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View arg0) {
				onItineraryQuit();
			}
		});
		mBarreMeLocaliserButton.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick (View arg0) {
				onMeLocaliser();
			}
		});
		
		// Mapwize Data display
		mapLoaded = false;
		// A recreated view starts with no map and no open box, so the load flag, header, footer
		// and box state are reset here.
		mBoxHeaderIti.setVisibility (View.GONE);
		mFooter.setVisibility (View.GONE);
		mBarreItinerary.setVisibility (View.GONE);
		boxDetailsId = null;
		boxDetailsWasHighlighted = false;
		boxDetailsIdData = null;
		
		// Start loading datas
		MWZApi.getAccess (Config.PARAM_MapwizeSecurity, new MWZCallback<Map<String,Object>[]>() {
			@Override
			public void onSuccess(Map<String, Object>[] translations) {
				// The venue is fetched only after access succeeds; either failure is only logged,
				// so the progress bar stays up and no map is built.
				MWZApi.getVenueWithId(Config.PARAM_MapwizeCenterId, new MWZCallback<MWZVenue>() {
					@Override
					public void onSuccess (MWZVenue retour) {
						// Builds the map view from the venue data.
						onMapLoadingComplete (retour, fragmentLayout);
					}
					@Override
					public void onFailure (Throwable t) {
						Timber.w(t, "Mapwize - GetVenue error");
					}
				});
			}
			@Override
			public void onFailure (Throwable t) {
				Timber.w(t, "Mapwize - Access is refused");
			}
		});

        return fragmentLayout;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		

		Timber.d("onViewCreated");
		// Clearing geolocType and geolocDate hides the locate bar until MapService reports a new
		// position.
		geolocType = 0;
		geolocDate = 0;
		if (mMapService != null) {
			// Registers this fragment as delegate so position updates reach
			// geolocUpdateCurrentPosType; onDestroyView unlinks it.
			mMapService.linkWithParent(this);
		}
		BeaconMillenaireManager.activateGeoguidage();

		if (getActivity() instanceof NavigationDrawerActivity) {
			((NavigationDrawerActivity) getActivity()).shouldCloseDrawer();
		}
	}

	@Override
	public int getGeolocType() {
		return geolocType;
	}

	@Override
	public long getGeolocDate() {
		return geolocDate;
	}

	@Override
	public void geolocUpdateCurrentPosType(int geolocType, int currentPosFloor, double currentPosX, double currentPosY, boolean currentPosReset) throws Exception {
		// Delegate entry point for position updates, forwarded unchanged.
		onUpdateCurrentPosType (geolocType, currentPosFloor, currentPosX, currentPosY, currentPosReset);
	}

	@Override
	public Activity getCurrentActivityForAuthorisations() {
		return mActivityBrut;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Timber.d("onActivityResult " + requestCode + " -> " + resultCode);
		if (requestCode == REQUESTCODE_SEARCH) {
			// -1 is Activity.RESULT_OK; cancelled or other results are ignored.
			if (resultCode == -1) {
				onResultSearch(data);
			}
		} else if (requestCode == REQUESTCODE_ITINERARY) {
			if (resultCode == -1) {
				onResultItinerary(data);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Timber.d("onResume");
	}

	@Override
	public void onPause() {
		Timber.d("onPause");
		super.onPause();
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		Timber.d("onDestroyView");
		// Reverses onViewCreated: unlinks from MapService and stops geoguidage.
		if (mMapService != null) {
			mMapService.unlinkWithParent(this);
		}
		BeaconMillenaireManager.unactivateGeoguidage ();
		
		if (mMapView != null) {
			mMapView.onDestroy();
		}
	}

	@Override
	public void onDetach() {
		Timber.d("onDetach");
		
		super.onDetach();
	}

	@Override
	public boolean registerBus() {
		return true;
	}

	@Override
	public void onMapLoaded() {
		Timber.d("onMapLoaded");

		// Set first so the posted redrawContext applies markers and styles instead of returning
		// early.
		mapLoaded = true;
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// The map's bottom margin follows whether the footer bar is visible.
				if (showFooterBarre ()) {
					mMapView.setBottomMargin(FOOTER_HEIGHT);
				} else {
					mMapView.setBottomMargin(0);
				}
				mMapView.setFollowUserMode(false);
				// Closing the box and redrawing without recentering applies the context built in
				// onAttach or by results.
				showOrHideBoxFor (null);
				redrawContext(false);
				mProgressBar.setVisibility (View.GONE);
			}
		});
	}

	@Override
	public void onMapLoad() {
		Timber.d("onMapLoad");

	}

	@Override
	public void onReceivedError(String s) {
		Timber.w("onReceivedError - " + s);

	}

	@Override
	public void onVenueEnter(MWZVenue mzwVenue) {
	}

	@Override
	public void onVenueExit(MWZVenue mzwVenue) {
	}

	@Override
	public void onZoomEnd(Integer integer) {
		// Zoom ends, map clicks, floor changes, venue and marker clicks, and direction start or
		// stop all close the details box the same way.
		Timber.d("onZoomEnd - " + integer);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showOrHideBoxFor (null);
			}
		});
	}

	@Override
	public void onClick(MWZCoordinate mzwCoordinate) {
		Timber.d("onClick - " + mzwCoordinate.toJSONString());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showOrHideBoxFor (null);
			}
		});
	}

	@Override
	public void onContextMenu(MWZCoordinate mzwCoordinate) {
		Timber.d("onContextMenu - " + mzwCoordinate.toJSONString());
	}

	@Override
	public void onFloorChange(Integer integer) {
		Timber.d("onFloorChange - " + integer);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showOrHideBoxFor (null);
			}
		});
	}

	@Override
	public void onFloorsChange(Integer[] array) {
		Timber.d("onFloorsChange - " + Arrays.toString(array));
	}

	@Override
	public void onPlaceClick(final MWZPlace place) {
		// Only places whose data holds a positive oldShopId that DataHandler resolves to a shop
		// open the details box; other place clicks are ignored and leave any open box as it is.
		Timber.d("onPlaceClick - " + place.toString());
		// Gestion du oldShopId
		String oldShopId = null;
		if (place.getData() != null && place.getData().containsKey("oldShopId")) {
			Integer idx = (Integer) place.getData().get ("oldShopId");
			if (idx != null && idx > 0) {
				oldShopId = String.valueOf (idx);
			}
		}
		if (oldShopId != null && oldShopId.length ()>0) {
			ShopLight shopLight = null;
			// A loading error, including an unparsable id, leaves shopLight null and nothing
			// opens.
			try {
				shopLight = DataHandler.getInstance ().loadShopLight (Integer.parseInt (oldShopId));
			} catch (Exception e) { }
			if (shopLight != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						mMapView.setFollowUserMode(false);
						showOrHideBoxFor(place);
					}
				});
			}
		}
	}

	@Override
	public void onVenueClick(MWZVenue mzwVenue) {
		Timber.d("onVenueClick - " + mzwVenue.toString());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showOrHideBoxFor (null);
			}
		});
	}

	@Override
	public void onMarkerClick(MWZCoordinate mzwCoordinate) {
		Timber.d("onMarkerClick - " + mzwCoordinate.toJSONString());
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showOrHideBoxFor (null);
			}
		});
	}

	@Override
	public void onMoveEnd(MWZCoordinate mzwCoordinate) {
		Timber.d("onMoveEnd - " + mzwCoordinate.toJSONString());
	}

	@Override
	public void onUserPositionChange(MWZUserPosition mwzUserPosition) {
		Timber.d("onUserPositionChange - " + mwzUserPosition.toJSONString());
	}

	@Override
	public void onFollowUserModeChange(boolean b) {
		Timber.d("onFollowUserModeChange - " + b);
		// Refreshes the locate button icon to match the new follow state.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				updateFooterBarreStatus();
			}
		});
	}

	@Override
	public void onDirectionsStart(String s) {		
		Timber.d("onDirectionsStart - " + s);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showOrHideBoxFor (null);
			}
		});
	}

	@Override
	public void onDirectionsStop(String s) {
		Timber.d("onDirectionsStop - " + s);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				showOrHideBoxFor (null);
			}
		});
	}

	@Override
	public void onMonitoredUuidsChange(String[] array) {
		Timber.d("onMonitoredUuidsChange - " + array.length);
	}

	@Override
	public void onMissingPermission(String s) {
		Timber.d("onMissingPermission - " + s);
	}
	
	/*
	 * Loading of the map
	 */
	private void onMapLoadingComplete (MWZVenue venue, View fragmentLayout) {
		// Reads minZoom, maxBounds and, with no center place, defaultCenter and defaultFloor from
		// the venue data; each is cast directly, so these keys are required.
		Map<String,Object> datas = venue.getData();
		
		int polyMinZoom = ((Number) datas.get("minZoom")).intValue();
		Map<String, Object> polyMax = (Map<String, Object>) datas.get("maxBounds");
		Map<String, Object> polyMaxSS = (Map<String, Object>) polyMax.get("southWest");
		Map<String, Object> polyMaxNE = (Map<String, Object>) polyMax.get("northEast");
		MWZCoordinate mCoordSS = new MWZCoordinate(((Number) polyMaxSS.get("latitude")).doubleValue(), ((Number) polyMaxSS.get("longitude")).doubleValue());
		MWZCoordinate mCoordNE = new MWZCoordinate(((Number)polyMaxNE.get("latitude")).doubleValue(), ((Number)polyMaxNE.get("longitude")).doubleValue());
		MWZBounds mPolyMax = new MWZBounds(mCoordSS, mCoordNE);
		
		// The fragment may have been detached while the venue loaded; then no map is built.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// The container is looked up through the activity, so it must already be in the activity's
		// view hierarchy.
		RelativeLayout mMapViewContainer = activity.findViewById(R.id.mwzview);
		
		MWZMapOptions mapOptions = new MWZMapOptions();
		mapOptions.setApiKey(Config.PARAM_MapwizeAppKey);
		mapOptions.setAccessKey(Config.PARAM_MapwizeSecurity);
		// The SDK's own location and position control are off; positions come only from MapService
		// through onUpdateCurrentPosType.
		mapOptions.setIsLocationEnabled(false);
		mapOptions.setMaxBounds(mPolyMax);
		mapOptions.setMinZoom(polyMinZoom);
		mapOptions.setShowUserPositionControl(false);

		// A focused place opens at zoom 19 on its entrance and floor; otherwise the venue's
		// default center and floor open at zoom 17.
		if (contextCenterPlace != null) {
			mapOptions.setZoom(19);
			mapOptions.setCenter(contextCenterPlace.getEntrance());
			mapOptions.setFloor(contextCenterPlace.getFloor());
		} else {
			Map<String, Object> polyStart = (Map<String, Object>) datas.get("defaultCenter");
			MWZCoordinate mCoord = new MWZCoordinate (
					((Number)polyStart.get("latitude")).doubleValue(),
					((Number)polyStart.get("longitude")).doubleValue());
			Integer polyFloor = ((Number)datas.get ("defaultFloor")).intValue();

			mapOptions.setZoom(17);
			mapOptions.setCenter(mCoord);
			mapOptions.setFloor(polyFloor);
		}

		mMapView = new MWZMapView(mMapViewContainer.getContext(), mapOptions);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		mMapView.setLayoutParams(params);
		mMapViewContainer.addView (mMapView);
		// The listener is set after the view is added, and its onMapLoaded then starts the first
		// redraw.
		mMapView.setListener(this);
		mMapView.refresh ();
	}
	
	/*
	 * Geoguidage
	 */
	private boolean showMeLocaliserBarre () {
		// geolocDate is a deadline three seconds after the last position update, so this is true
		// only while updates keep arriving; with geolocDate 0 it is false.
		return System.currentTimeMillis () <= geolocDate;
	}
	
	private void onMeLocaliser() {
		// Toggles follow mode and refreshes the button icon.
		mMapView.setFollowUserMode (! mMapView.isFollowUserMode ());
		updateFooterBarreStatus ();
	}

	/**
	 * geolocType 0 means no source, while 1 and 2 both set a user position. geolocDate is the
	 * locate bar deadline in epoch milliseconds.
	 */
	private int geolocType = 0;
	private long geolocDate = 0;
	
	private void onUpdateCurrentPosType (int geolocType, int currentPosFloor, double currentPosX, double currentPosY, boolean currentPosReset) throws Exception {
		// Positions arriving before the venue has loaded are dropped.
		if (mMapView == null) {
			Timber.e("MapView is not setted");
			return;
		}

		// Delete possibility
		if (currentPosReset) {
			// A reset only clears the position when it comes from the source currently in use, so
			// one source's reset does not wipe another's position; the deadline still moves three
			// seconds ahead, so the bar lingers briefly after a reset.
			if (this.geolocType == geolocType) {
				Timber.d("Geoguidage - Unset current pos");
				this.geolocType = 0;
				this.geolocDate = System.currentTimeMillis () + 3000;
				mMapView.setUserPosition(null);
			}
			updateFooterBarreStatus ();
			return;
		}
		
		// New state
		this.geolocType = geolocType;
		// Example: an update at time T keeps showMeLocaliserBarre true until T plus 3000.
		this.geolocDate = System.currentTimeMillis () + 3000;
		updateFooterBarreStatus ();
		
		// Both sources build the same user position from x, y and floor, and only the log line
		// differs; any other type value moves the deadline but sets no position.
		if (this.geolocType == 1) {
			Timber.d("Geoguidage AFAPARK - set x=" + currentPosX + ",y=" + currentPosY + " f=" + currentPosFloor);
			MWZUserPosition userPosition = new MWZUserPosition(currentPosX, currentPosY, currentPosFloor, 1);
			mMapView.setUserPosition(userPosition);
		} else if (this.geolocType == 2) {
			Timber.d("Geoguidage NAO - set x=" + currentPosX + ",y=" + currentPosY + " f=" + currentPosFloor);
			MWZUserPosition userPosition = new MWZUserPosition(currentPosX, currentPosY, currentPosFloor, 1);
			mMapView.setUserPosition(userPosition);
		}
	}
	
	/*
	 * Global context
	 */
	private boolean showFooterBarre () {
		// The footer shows when itineraries are enabled in Config or a recent position exists.
		return Config.hasItinerary () || showMeLocaliserBarre();
	}
	
	/**
	 * Any exception from the redraw is logged and swallowed, leaving the map in whatever state it
	 * reached.
	 */
	private void redrawContext (boolean fromBeginningOptions) {
		try {
			Timber.d ("redrawContext - " + fromBeginningOptions);
			_redrawContext (fromBeginningOptions);
		} catch (Exception e) {
			Timber.w(e, "Error during redrawContext");
		}
	}
	
	/**
	 * Rebuilds all map decoration from the context fields. Markers, promoted places, the highlight
	 * set and styles are wiped first, so repeated calls never stack styles. With
	 * fromBeginningOptions true it also moves to the center place's floor and entrance at zoom 19.
	 */
	private void _redrawContext (boolean fromBeginningOptions) throws Exception {
		
		if (! mapLoaded) {
			mFooter.setVisibility (View.GONE);
			return;
		}
		
		mMapView.removeMarkers ();
		mMapView.setPromotedPlaces (null);
		contextHighlighted.clear ();
		contextToPromote.clear ();
		// Reset before restyling so places dropped from the context lose their highlight.
		mMapService.resetToDefaultStyle (mMapView);
		
		if (! contextModeItinerary) {
			mMenuItinerary.setVisible (false);
			mBoxHeaderIti.setVisibility (View.GONE);
			
			if (contextFromMenu) {
				mMenuSearch.setVisible (true);
				if (faMyFavorite == null) {
					mMenuFavorite.setVisible (false);
				} else {
					mMenuFavorite.setVisible (true);
					if (faMyFavorite.checked) {
						mMenuFavorite.setIcon (R.drawable.mw_favorite_selected);
					} else {
						mMenuFavorite.setIcon (R.drawable.mw_favorite_notselected);
					}
				}
			} else {
				mMenuSearch.setVisible (false);
				mMenuFavorite.setVisible (false);
			}

			// Checked facets come first, then selected places; a place reached twice is styled and
			// promoted once.
			for (Facet f : facetsList) {
				if (! f.checked) {
					continue;
				}
				for (HashMap<Integer,MWZPlace> hms : f.places) {
					for (Integer ido : hms.keySet ()) {
						MWZPlace place = hms.get (ido);
						if (! contextHighlighted.containsKey (place.getIdentifier())) {
							contextHighlighted.put (place.getIdentifier(), true);
							contextToPromote.add (place);
							mMapView.setStyle (place.getIdentifier(), mMapService.MWGetHighlightedStyleForPlaceId (place.getIdentifier()));
						}
					}
				}
			}
			for (MWZPlace place : contextSelectedPlaces) {
				if (! contextHighlighted.containsKey (place.getIdentifier())) {
					contextHighlighted.put (place.getIdentifier(), true);
					contextToPromote.add (place);
					mMapView.setStyle (place.getIdentifier(), mMapService.MWGetHighlightedStyleForPlaceId (place.getIdentifier()));
				}
			}
		} else {
			// In itinerary mode no facet or selection highlighting is applied;
			// activateCurrentItiStep styles the current leg instead.
			mMenuSearch.setVisible (false);
			mMenuFavorite.setVisible (false);
			mBoxHeaderIti.setVisibility (View.VISIBLE);
			mMenuItinerary.setVisible(true);
		}

		if (fromBeginningOptions) {
			if (contextCenterPlace != null) {
				// The center place is added without the identifier check, so it may be promoted
				// even when it is already in the list.
				contextToPromote.add(contextCenterPlace);
				mMapView.setFloor (contextCenterPlace.getFloor());
				mMapView.centerOnCoordinates (contextCenterPlace.getEntrance(), 19);
			}
		}
		
		// An empty list leaves promoted places null rather than passing an empty list.
		if (contextToPromote.size () > 0) {
			mMapView.setPromotedPlaces (contextToPromote);
		}
		
		updateFooterBarreStatus ();
	}
	
	/**
	 * In itinerary mode steps and calories replace the itinerary button; the locate button appears
	 * only before the position deadline passes, and its icon shows the follow state.
	 */
	private void updateFooterBarreStatus () {
		if (showFooterBarre ()) {
			mFooter.setVisibility (View.VISIBLE);

			boolean isAvecItineraire = Config.hasItinerary ();
			if (contextModeItinerary) {
				mBarrePasCalories.setVisibility (View.VISIBLE);
				mBarreItinerary.setVisibility (View.GONE);
			} else {
				mBarrePasCalories.setVisibility (View.GONE);
				if (isAvecItineraire) {
					mBarreItinerary.setVisibility (View.VISIBLE);
				} else {
					mBarreItinerary.setVisibility (View.GONE);
				}
			}

			if (showMeLocaliserBarre ()) {
				mBarreMeLocaliser.setVisibility (View.VISIBLE);
				if (mMapView.isFollowUserMode ()) {
					mBarreMeLocaliserButton.setBackgroundResource (R.drawable.mw_melocaliser_selected);
				} else {
					mBarreMeLocaliserButton.setBackgroundResource (R.drawable.mw_melocaliser_notselected);
				}
			} else {
				mBarreMeLocaliser.setVisibility (View.GONE);
			}

		} else {
			mFooter.setVisibility (View.GONE);
		}
	}
	
	/**
	 * Controls the bottom details box. With null it restores the boxed place's style, closes the
	 * box and resets promotion and margin; with the place already boxed it does the same, acting
	 * as a toggle; with another place it fills the box, gives the place the selected style and
	 * slides box and footer up by the box's measured height.
	 */
	private void showOrHideBoxFor (final MWZPlace forPlace) {
		DisplayMetrics metrics = new DisplayMetrics ();
		if (getActivity () != null) {
			getActivity().getWindowManager ().getDefaultDisplay ().getMetrics (metrics);
		}
		// The margin is given in dp while the translation uses pixels; for example a box 150 px
		// high at density 3 gives 50, and the margin becomes 100 with the footer shown.
		float dp = (float) mBoxDetails.getMeasuredHeight () / metrics.density;
		float px = mBoxDetails.getMeasuredHeight ();
		
		// Cas vers hide
		mMapView.setPromotedPlaces (null);
		// Promotion is cleared just above and rebuilt here, so only the context places, and for an
		// open box the boxed place, stay promoted.
		if (forPlace == null) {
			if (contextToPromote != null && contextToPromote.size () > 0) {
				mMapView.setPromotedPlaces (contextToPromote);
			}
			// With no box open, closing needs nothing more.
			if (boxDetailsId != null) {
				if (boxDetailsWasHighlighted) {
					mMapView.setStyle (boxDetailsId, mMapService.MWGetHighlightedStyleForPlaceId (boxDetailsId));
				} else {
					mMapView.setStyle (boxDetailsId, mMapService.MWGetDefaultStyleForPlaceId (boxDetailsId));
				}
				
				boxDetailsId = null;
				boxDetailsIdData = null;
				
				mBoxDetails.animate().translationY (0);
				mFooter.animate ().translationY (0);
				if (showFooterBarre ()) {
					mMapView.setBottomMargin (FOOTER_HEIGHT);
				} else {
					mMapView.setBottomMargin (0);
				}
			}
			return;
		}

		// Cas d'un hide to show
		mMapView.addPromotedPlace (forPlace);
		
		// From here the place has been promoted; its shop id, if any, comes from a positive
		// oldShopId in its data.
		String innerShopId = null;
		if (forPlace.getData() != null && forPlace.getData().containsKey("oldShopId")) {
			Integer idx = (Integer) forPlace.getData().get ("oldShopId");
			if (idx != null && idx > 0) {
				innerShopId = String.valueOf (idx);
			}
		}
		
		String intBadgeString = null;
		try {
			// With no shop id, parseInt throws and the badge is hidden; otherwise the badge shows
			// the deal count when it is above zero.
			ShopLight shopLight = DataHandler.getInstance ().loadShopLight (Integer.parseInt (innerShopId));
			if (shopLight != null && shopLight.getDealsNumber () > 0) {
				intBadgeString = String.valueOf (shopLight.getDealsNumber ());
			}
		} catch (Exception e) { }
		
		if (intBadgeString != null) {
			mBoxDetailsBadge.setText (intBadgeString);
			mBoxDetailsBadge.setVisibility (View.VISIBLE);
		} else {
			mBoxDetailsBadge.setVisibility (View.GONE);
		}
		
		// Tapping the place that is already boxed closes the box.
		if (boxDetailsId != null && boxDetailsId.equals (forPlace.getIdentifier())) {
			mMapView.setPromotedPlaces (null);
			if (contextToPromote != null && contextToPromote.size () > 0) {
				mMapView.setPromotedPlaces (contextToPromote);
			}
			if (boxDetailsWasHighlighted) {
				mMapView.setStyle (boxDetailsId, mMapService.MWGetHighlightedStyleForPlaceId (boxDetailsId));
			} else {
				mMapView.setStyle (boxDetailsId, mMapService.MWGetDefaultStyleForPlaceId (boxDetailsId));
			}
			
			boxDetailsId = null;
			boxDetailsIdData = null;
			
			mBoxDetails.animate ().translationY (0);
			mFooter.animate ().translationY (0);
			if (showFooterBarre ()) {
				mMapView.setBottomMargin (FOOTER_HEIGHT);
			} else {
				mMapView.setBottomMargin (0);
			}
			return;
		}
		
		// Pour le changement d'affichage, on doit prendre le cas spécial
		boolean newDisplay = true;
		// Switching from one boxed place to another restores the old place's style and keeps the
		// current bottom margin, which already allows for the box.
		if (boxDetailsId != null) {
			if (boxDetailsWasHighlighted) {
				mMapView.setStyle (boxDetailsId, mMapService.MWGetHighlightedStyleForPlaceId (boxDetailsId));
			} else {
				mMapView.setStyle (boxDetailsId, mMapService.MWGetDefaultStyleForPlaceId (boxDetailsId));
			}
			newDisplay = false;
		}
		String img = forPlace.getStyle().getMarkerUrl();
		// An empty marker URL becomes null so the loader shows its empty URI image.
		if (img != null && img.length() <= 0) {
			img = null;
		}
		ImageLoader.getInstance ().displayImage (img, mBoxDetailsPicto, imageOpt);
		String label = null;
		// The label is the title of the first translation, or empty text when absent or blank.
		if (forPlace.getTranslations() != null && forPlace.getTranslations().size() > 0) {
			label = ((MWZTranslation) forPlace.getTranslations().get(0)).getTitle();
			if (label != null && label.length() <= 0) {
				label = null;
			}
		}
		if (label != null) {
			mBoxDetailsText.setText(label);
		} else {
			mBoxDetailsText.setText("");
		}
		
		boxDetailsId = forPlace.getIdentifier ();
		boxDetailsIdData = innerShopId;
		// Read before the selected style is applied, so it reflects the highlight set of the last
		// redraw.
		boxDetailsWasHighlighted = isPlaceHighlighted (boxDetailsId);
		mMapView.setStyle (boxDetailsId, mMapService.MWGetSelectedStyleForPlaceId (boxDetailsId, boxDetailsWasHighlighted));

		// A negative translation moves box and footer up by the box height in pixels.
		mBoxDetails.animate ().translationY (-px);
		mFooter.animate ().translationY (-px);
		if (newDisplay) {
			if (showFooterBarre ()) {
				mMapView.setBottomMargin ((int) (dp + (float) FOOTER_HEIGHT));
			} else {
				mMapView.setBottomMargin ((int) dp);
			}
		}
	}
	
	/**
	 * True only for places highlighted by the last redraw.
	 */
	private boolean isPlaceHighlighted (String placeId) {
		return contextHighlighted.containsKey (placeId);
	}
	
	private void onOpenPOIFromDetailsBox () {
		// Posted so the shop activity starts and the box closes after the click is handled; the
		// box closes whether or not the shop was found.
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (boxDetailsIdData != null) {
					ShopLight shopLight = null;
					try {
						shopLight = DataHandler.getInstance ().loadShopLight (Integer.parseInt (boxDetailsIdData));
					} catch (Exception e) { }
					if (shopLight != null) {
						Intent intent = new Intent(getActivity(), ShopActivity.class);
						intent.putExtra("shop_light_key", shopLight);
						startActivity(intent);
					} else {
						Timber.w("Shop '" + boxDetailsIdData + "' does not exist");
					}
				}
				
				showOrHideBoxFor (null);
			}
		});
	}
	
	private void onMyFavoriteClick () {
		if (faMyFavorite == null) {
			return;
		}
		// Turning the favorite on clears the selection and search and zooms out to 17; turning it
		// off only drops the center place. The redraw asks for recentering, but with no center
		// place it only reapplies styles.
		faMyFavorite.checked = ! faMyFavorite.checked;
		contextCenterPlace = null;
		if (faMyFavorite.checked) {
			contextSelectedPlaces.clear ();
			contextAutosearch = null;
			contextCenterPlace = null;
			mMapView.setZoom (17);
		}
		redrawContext (true);
	}
	
	/**
	 * Any failure empties the facet list, so the search screen and redraw then see no facets.
	 */
	private void prepareFacetsAndAutocomplete () {
		facetsList.clear ();
		try {
			_prepareFacetsAndAutocomplete ();
		} catch (Exception e) {
			Timber.e(e, "Error calulating facet");
			facetsList.clear ();
		}
	}
	
	private void _prepareFacetsAndAutocomplete () throws Exception {
		
		// Step 1 - Create categories
		Facet fa1 = Facet.createFromFavoriteDeals (getContext(), mMapService);
		faMyFavorite = Facet.createFromMyFavorite (getContext(), mMapService);
		if (fa1 != null && faMyFavorite != null) {
			fa1.separator = false;
			fa1.checked = false;
			faMyFavorite.separator = true;
			faMyFavorite.checked = false;
			facetsList.add (fa1);
			facetsList.add (faMyFavorite);
		} else if (fa1 != null) {
			fa1.separator = true;
			fa1.checked = false;
			facetsList.add (fa1);
		} else if (faMyFavorite != null) {
			faMyFavorite.separator = true;
			faMyFavorite.checked = false;
			facetsList.add (faMyFavorite);
		}
		
		// Only categories with positive ids become facets, and a null facet from
		// createFromCategory is skipped.
		for (Category c : DataHandler.getInstance().loadCategoriesList (DataHandler.CategoriesListType.LEVEL_2_LINKED_TO_ONE_SHOP)) {
			if (c.getId() > 0) {
				Facet fa = Facet.createFromCategory (getContext(), mMapService, c);
				if (fa != null) {
					fa.separator = false;
					fa.checked = false;
					facetsList.add (fa);
				}
			}
		}
		
		Facet fa3 = Facet.createFromRestaurants (getContext(), mMapService);
		if (fa3 != null) {
			fa3.separator = false;
			fa3.checked = false;
			facetsList.add (fa3);
		}
	}
	
	private void onResultSearch (Intent intent) {
		
		// Any search result drops the previous itinerary choices.
		contextItiOrigin = null;
		contextItiSteps = null;
		contextItiHandicapSelected = false;
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras ();
		if (bundle == null) {
			return;
		}
		boolean redraw = false;
		
		// A facets result replaces the selection with the returned checked states, matched by
		// index; a search result unchecks all facets and selects the single place whose id sits
		// under src then idMW.
		if (bundle.containsKey ("facets")) {
			redraw = true;
			contextSelectedPlaces.clear ();
			contextCenterPlace = null;
			contextAutosearch = null;
			ArrayList<FacetReference> list = (ArrayList<FacetReference>) intent.getExtras().get ("facets");
			for (FacetReference fr : list) {
				facetsList.get (fr.ref).checked = fr.checked;
			}
			mMapView.setZoom (17);
		} else if (bundle.containsKey ("search")) {
			redraw = true;
			contextSelectedPlaces.clear ();
			contextCenterPlace = null;
			contextAutosearch = (HashMap<String, Object>) intent.getExtras ().get ("search");
			for (Facet f : facetsList) {
				f.checked = false;
			}

			// The Mapwize id is read from the nested src map of the search result; an unknown id
			// selects nothing.
			String idMW = (String) ((HashMap)contextAutosearch.get("src")).get("idMW");
			MWZPlace place = mMapService.MWGetPlaceFromMapwizeId (idMW);
			if (place != null) {
				contextSelectedPlaces.add (place);
				contextCenterPlace = place;
			}
			
		}
		
		if (redraw) {
			// The redraw with recentering runs 500 ms later through uiHandler.
			uiHandler.postDelayed (new Runnable () {
				@Override
				public void run() {
					redrawContext (true);
				}
			}, 500);
		}
	}
	
	private void onOpenSearchMenu () {
		// On calcule la liste des categories
		ArrayList<FacetReference> retour = new ArrayList<> ();
		// Snapshot of each facet's index, name, checked and separator flags, sent to the search
		// screen and returned in its facets result.
		for (int i=0;i<facetsList.size ();i++) {
			FacetReference fr = new FacetReference ();
			fr.ref = i;
			fr.name = facetsList.get (i).name;
			fr.checked = facetsList.get (i).checked;
			fr.separator = facetsList.get (i).separator;
			retour.add (fr);
		}
		Intent i = MapwizeSearchActivity.buildWithParams (getContext(),
				mMapService.MWGetAutocompleteList(),
				null,
				false,
				retour,
				false,
				R.string.mwz_search_placeholder);
		startActivityForResult (i, REQUESTCODE_SEARCH);
	}
	
	/**
	 * Error dialog with a title, the given message resource and a single dismiss button.
	 */
	private void itineraryShowErrorPopup (final int resIdMesage) {
		AlertDialog.Builder dialog = new AlertDialog.Builder (getActivity ());
		dialog.setTitle (getContext ().getString (R.string.mwz_iti_error));
		dialog.setMessage (getContext ().getString (resIdMesage));
		dialog.setPositiveButton (getContext ().getString (R.string.message_yes), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface arg0, int arg1) {
				arg0.dismiss ();
			}
		});
		dialog.show ();
	}
	
	/**
	 * Turns the itinerary screen's result into a direction request. The start is the place under
	 * origin's id or, without an origin, the user position if one arrived within the last three
	 * seconds; steps are resolved by id and unknown ids dropped. A missing start or end shows an
	 * error dialog.
	 */
	private void onResultItinerary (Intent intent) {
		if (intent == null) {
			return;
		}
		Bundle bundle = intent.getExtras ();
		if (bundle == null) {
			return;
		}
		
		// Start
		MWZDirectionPoint pstart;
		if (bundle.containsKey ("origin")) {
			contextItiOrigin =  (HashMap<String, String>) bundle.get ("origin");
			pstart = mMapService.MWGetPlaceFromMapwizeId (contextItiOrigin.get ("id"));
		} else {
			contextItiOrigin = null;
			if (! this.showMeLocaliserBarre ()) {
				itineraryShowErrorPopup(R.string.mwz_iti_nostart);
				return;
			}
			pstart = mMapView.getUserPosition ();
		}
		if (pstart == null) {
			itineraryShowErrorPopup(R.string.mwz_iti_nostart);
			return;
		}

		// End
		contextItiSteps = null;
		ArrayList<MWZDirectionPoint> pend = new ArrayList<> ();
		if (bundle.containsKey ("steps")) {
			contextItiSteps = (ArrayList<HashMap<String,String>>) bundle.get ("steps");
			contextItiHandicapSelected = bundle.getBoolean ("handicap");
			for (HashMap<String,String> step : contextItiSteps) {
				MWZPlace pe = mMapService.MWGetPlaceFromMapwizeId (step.get("id"));
				if (pe != null) {
					pend.add (pe);
				}
			}
		} else {
			itineraryShowErrorPopup(R.string.mwz_iti_noend);
			return;
		}
		if (pend.size () <= 0) {
			itineraryShowErrorPopup(R.string.mwz_iti_noend);
			return;
		}

		MWZDirectionOptions opts = new MWZDirectionOptions ();
		// Waypoint order is left to the direction service, and accessible routing follows the
		// handicap flag.
		opts.setWaypointOptimize (true);
		opts.setAccessible (contextItiHandicapSelected);
		// No separate destination is given; all resolved steps are passed as waypoints.
		MWZApi.getDirection (pstart, (MWZDirectionPoint) null, pend, opts, new MWZCallback<MWZDirection>() {
			@Override
			public void onSuccess (MWZDirection retour) {
				// A result without subdirections counts as a failure; otherwise each subdirection
				// becomes a leg, starting at index 0.
				if (retour.getSubdirections () == null || retour.getSubdirections ().length <= 0) {
					itineraryShowErrorPopup(R.string.mwz_iti_calculateerror);
					return;
				}
				currentItiStep = 0;
				currentIti = retour.getSubdirections ();	
				contextModeItinerary = true;
				// Redraw before activating the leg, so the context's styles are wiped first and
				// the leg styles stay.
				redrawContext (false);
				activateCurrentItiStep ();
			}
			@Override
			public void onFailure (Throwable t) {
				Timber.w(t, "Error calculate itinerary");
				itineraryShowErrorPopup(R.string.mwz_iti_calculateerror);
			}
		});
	}
	
	private void activateCurrentItiStep () {
		// The next button is made invisible, not gone, on the last leg, so the header keeps its
		// layout; with a single leg it is hidden at once.
		if (currentItiStep == currentIti.length - 1) {
			mBoxHeaderItiNextButton.setVisibility (View.INVISIBLE);
		} else {
			mBoxHeaderItiNextButton.setVisibility (View.VISIBLE);
		}
		MWZDirection direction = currentIti[currentItiStep];

		// Only the leg's endpoints stay promoted and highlighted.
		mMapView.setPromotedPlaces (null);
		if (direction.getFrom ().getPlaceId () != null) {
			mMapView.setStyle (direction.getFrom().getPlaceId(),
					mMapService.MWGetHighlightedStyleForPlaceId (direction.getFrom().getPlaceId ()));
			mMapView.addPromotedPlaceWithId (direction.getFrom().getPlaceId());
		}
		if (direction.getTo ().getPlaceId () != null) {
			mMapView.setStyle (direction.getTo().getPlaceId(),
					mMapService.MWGetHighlightedStyleForPlaceId (direction.getTo().getPlaceId ()));
			mMapView.addPromotedPlaceWithId (direction.getTo().getPlaceId());
		}
		
		String nextValue = null;
		// Header text is the destination's first translation title, or three dots when none.
		if (direction.getTo () != null && direction.getTo ().getPlaceId () != null) {
			MWZPlace place = mMapService.MWGetPlaceFromMapwizeId (direction.getTo ().getPlaceId ());
			if (place != null && place.getTranslations() != null && place.getTranslations().size() > 0) {
				nextValue = ((MWZTranslation) place.getTranslations().get(0)).getTitle();
				if (nextValue != null && nextValue.length() <= 0) {
					nextValue = null;
				}
			}
		}
		if (nextValue != null) {
			mBoxHeaderItiNextValue.setText(nextValue);
		} else {
			mBoxHeaderItiNextValue.setText("...");
		}
		
		// Example: a leg distance of 140 gives 200 steps and 7 calories, since 140 × 0.054 = 7.56
		// is truncated; the values replace %@ in the step and calorie strings.
		long pas = (long) (direction.getDistance() / 0.7);
		long calories = (long) (direction.getDistance()*0.054);
		String pas_a = StringUtils.replace(getString (R.string.mwz_pas), "%@", String.valueOf (pas));
		String calories_a = StringUtils.replace(getString (R.string.mwz_calories), "%@", String.valueOf (calories));
		mBarrePasCaloriesPas.setText (pas_a);
		mBarrePasCaloriesCalories.setText (calories_a);
		
		// Draws the current leg on the map.
		mMapView.startDirections (direction);
	}
	
	/**
	 * Opens the itinerary screen with prefilled steps. From the details box the boxed place is the
	 * only step; otherwise a previous itinerary is reused, or steps are built from checked facets
	 * and selected places. An empty origin map is passed when no recent position exists, null when
	 * one does.
	 */
	private void onItineraryEdit (boolean fromDetailsBox) {
		if (fromDetailsBox && boxDetailsId != null && boxDetailsId.length() > 0) {
			contextItiSteps = null;
			contextItiHandicapSelected = false;
			contextItiOrigin = null;
			HashMap<String, String> origin = null;
			if (! showMeLocaliserBarre ()) {
				origin = new HashMap<> ();
			}
			ArrayList<HashMap<String, String>> steps = new ArrayList<> ();
			MWZPlace place = mMapService.MWGetPlaceFromMapwizeId(boxDetailsId);
			if (place != null) {
				steps.add (calculateHashMapForItinerary (place));
			}

			if (steps.size() == 0) {
				steps = null;
			}
			
			showOrHideBoxFor (null);
			Intent i = MapwizeItineraryActivity.buildWithParams (getContext(), mMapService.MWGetAutocompleteList(), origin, steps, false);
			startActivityForResult (i, REQUESTCODE_ITINERARY);
			
		} else if (contextItiSteps != null && contextItiSteps.size () > 0) { 
			HashMap<String, String> origin = null;
			// Uses the kept origin, which is null when none was kept but a position is recent; an
			// empty map otherwise.
			if (contextItiOrigin != null || showMeLocaliserBarre ()) {
				origin = contextItiOrigin;
			} else {
				origin = new HashMap<> ();
			}
			Intent i = MapwizeItineraryActivity.buildWithParams (getContext(), mMapService.MWGetAutocompleteList(), origin, contextItiSteps, contextItiHandicapSelected);
			startActivityForResult (i, REQUESTCODE_ITINERARY);
			
		} else { 
			contextItiSteps = null;
			contextItiHandicapSelected = false;
			contextItiOrigin = null;
			HashMap<String, String> origin = null;
			if (! showMeLocaliserBarre ()) {
				origin = new HashMap<> ();
			}
			ArrayList<HashMap<String, String>> steps = new ArrayList<> ();
			HashMap<String, Boolean> alles = new HashMap<> ();
			
			// Each place map of a checked facet contributes its place with the smallest key; an
			// empty map leaves the minimum at Integer.MAX_VALUE, finds nothing and is skipped.
			for (Facet f : facetsList) {
				if (! f.checked) {
					continue;
				}
				for (HashMap<Integer,MWZPlace> hms : f.places) {
					int mind = Integer.MAX_VALUE;
					for (Integer ido : hms.keySet ()) {
						mind = Math.min (mind, ido);
					}
					MWZPlace place = hms.get (mind);
					if (place != null && ! alles.containsKey (place.getIdentifier())) {
						steps.add (calculateHashMapForItinerary (place));
						alles.put (place.getIdentifier(), true);
					}
				}
			}
			for (MWZPlace place : contextSelectedPlaces) {
				if (! alles.containsKey (place.getIdentifier())) {
					steps.add (calculateHashMapForItinerary (place));
					alles.put (place.getIdentifier(), true);
				}
			}
			
			// No steps is passed as null rather than an empty list.
			if (steps.size () == 0) {
				steps = null;
			}
			
			Intent i = MapwizeItineraryActivity.buildWithParams (getContext(), mMapService.MWGetAutocompleteList(), origin, steps, false);
			startActivityForResult (i, REQUESTCODE_ITINERARY);
		}
	}
	
	/**
	 * Asks for confirmation; confirming stops directions, leaves itinerary mode and redraws the
	 * normal context.
	 */
	private void onItineraryQuit () {
		AlertDialog.Builder dialog = new AlertDialog.Builder (getActivity ());
		dialog.setTitle (getContext ().getString (R.string.mwz_iti_cancelpopup_title));
		dialog.setMessage (getContext ().getString (R.string.mwz_iti_cancelpopup_message));
		dialog.setPositiveButton (getContext ().getString (R.string.message_yes), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface arg0, int arg1) {
				mMapView.stopDirections ();
				contextModeItinerary = false;
				currentIti = null;
				currentItiStep = 0;
				redrawContext (false);
				arg0.dismiss ();
			}
		});
		dialog.setNegativeButton (getContext ().getString (R.string.message_no), new DialogInterface.OnClickListener () {
			@Override
			public void onClick (DialogInterface arg0, int arg1) {
				arg0.dismiss ();
			}
		});
		dialog.show ();
	}

	/**
	 * Returns the current leg's endpoints to their default style, then moves to the next leg and
	 * activates it through uiHandler. The next button is invisible on the last leg, which keeps
	 * taps from reaching past the final index.
	 */
	private void onItineraryNext () {
		MWZDirection direction = currentIti[currentItiStep];
		if (direction.getFrom ().getPlaceId () != null) {
			mMapView.setStyle (direction.getFrom().getPlaceId(),
					mMapService.MWGetDefaultStyleForPlaceId (direction.getFrom().getPlaceId ()));
		}
		if (direction.getTo ().getPlaceId () != null) {
			mMapView.setStyle (direction.getTo().getPlaceId(),
					mMapService.MWGetDefaultStyleForPlaceId (direction.getTo().getPlaceId ()));
		}

		if (currentItiStep >= currentIti.length) {
			return;
		}
		currentItiStep ++;
		
		uiHandler.post (new Runnable () {
			@Override
			public void run() {
				activateCurrentItiStep ();
			}
		});
	}
	
	/**
	 * Step map for the itinerary screen holding id, floor and first translation title; a null
	 * place gives an empty map, and the place needs at least one translation.
	 */
	private static HashMap<String, String> calculateHashMapForItinerary (MWZPlace place) {
		HashMap<String, String> retour = new HashMap<> ();
		if (place == null) {
			return retour;
		}
		retour.put ("id", place.getIdentifier ());
		retour.put ("floor", String.valueOf (place.getFloor()));
		retour.put ("name", ((MWZTranslation) place.getTranslations ().get (0)).getTitle ());
		return retour;
	}
}
