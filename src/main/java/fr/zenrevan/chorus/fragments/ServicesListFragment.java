/*
 * Shows a horizontal pager of service cells loaded from DataHandler, with a detail area below that
 * shows the selected service's title, HTML description, parking controls, booking button, linked
 * shops grid and call/map bar. The id passed to newInstance is read in onAttach. onViewCreated
 * loads the list, builds the adapter, scrolls to the matching cell and, once laid out, clicks it
 * so the detail area is filled. That click is what sets mSelectedService, which the call, map and
 * booking handlers read. The parking place is kept by BeaconMillenaireManager and redrawn by
 * showParkingPlace from three sources: initGui, the ParkingActivity result, and a local broadcast
 * registered only between onResume and onPause.
 */
package fr.zenrevan.chorus.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.activities.NewsActivity;
import fr.zenrevan.chorus.activities.ParkingActivity;
import fr.zenrevan.chorus.beacon.afapark.BeaconMillenaireManager;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.map.MapActivity;
import fr.zenrevan.chorus.model.ParkingPlace;
import fr.zenrevan.chorus.model.Service;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.views.ArrowRelativeLayout;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * @see R.layout#fragment_services_list
 */
public class ServicesListFragment extends AbstractFragmentWithDefaultTopBarre implements View.OnClickListener {

    private static final String TAG = ServicesListFragment.class.getSimpleName();

    /**
     * Bundle key that newInstance writes the service id under and onAttach reads back.
     */
    private static final String SELECTED_SERVICE_ID_KEY = "selected_service_id_key";
    /**
     * Request code for ParkingActivity; onActivityResult only acts when this code comes back
     * together with RESULT_OK.
     */
    private static final int PARKING_PLACE_REQUEST = 1;

    /**
     * Kept from onCreateView so the adapter can inflate cells later, inside instantiateItem.
     */
    private LayoutInflater mLayoutInflater;

    private ServiceAdapter mServiceAdapter;

    /**
     * Read directly by the adapter's getCount and instantiateItem, so it must be loaded before the
     * adapter is set in initGui.
     */
    private List<Service> mServicesList;
    /**
     * Assigned only by a cell's click listener; onClick reads it for call, map and booking, so a
     * cell must have been clicked first.
     */
    private Service mSelectedService;

    private ImageButton mImageButtonCall;

    private ImageButton mImageButtonMap;
    private ImageButton mDeletePlaceButton;
    private TextView mParkingTitle;
    private Button mParkingButton;
    private View mParkingPlaceContainer;
    private TextView mParkingPlaceTextView;
    private Button mBookingButton;
    private TextView mTextViewTitle;
    private TextView mTextViewDescription;
    private ViewPager mViewPager;
    private View mLayoutMap;
    private GridLayout mGridLayoutBoundedShopsList;
    private View mLayoutActionBar;
    private View mLayoutCallAndMap;
    /**
     * Stays 0 when no arguments were given, which getFirstSelectedServicePosition treats as "no
     * preselection" and maps to position 0.
     */
    private int mSelectedServiceId;

    public static ServicesListFragment newInstance(final int selectedServiceId) {
        ServicesListFragment fragment = new ServicesListFragment();
        Bundle args = new Bundle();
        args.putInt(SELECTED_SERVICE_ID_KEY, selectedServiceId);
        fragment.setArguments(args);
        return fragment;
    }

    public ServicesListFragment() {
    }

    /**
     * Bundle.getInt returns 0 for a missing key, so an absent id also ends up as no preselection.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getArguments() != null) {
            mSelectedServiceId = getArguments().getInt(SELECTED_SERVICE_ID_KEY);
        }
    }

    /**
     * Only looks up views and wires listeners; the content is filled later by onViewCreated and by
     * the cell clicks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_services_list, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);

        mTextViewTitle = (TextView) rootView.findViewById(R.id.text_view_title);
        mTextViewDescription = (TextView) rootView.findViewById(R.id.text_view_description);
        // Makes links inside the HTML that initServiceLayout sets here tappable.
        mTextViewDescription.setMovementMethod(LinkMovementMethod.getInstance());
        mBookingButton = (Button) rootView.findViewById(R.id.book_button);
        // Hidden until a selected service has a non-blank booking URL.
        mBookingButton.setVisibility(View.GONE);

        mGridLayoutBoundedShopsList = (GridLayout) rootView.findViewById(R.id.grid_layout);

        mLayoutActionBar = rootView.findViewById(R.id.layout_action_bar);
        mLayoutActionBar.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());

        mLayoutCallAndMap = rootView.findViewById(R.id.layout_call_and_map);
        mImageButtonCall = (ImageButton) rootView.findViewById(R.id.image_button_call);
        mImageButtonMap = (ImageButton) rootView.findViewById(R.id.image_button_map);
        mParkingButton = (Button) rootView.findViewById(R.id.parking_button);

        mParkingTitle = (TextView)rootView.findViewById(R.id.parking_title);

        mParkingPlaceContainer = rootView.findViewById(R.id.parking_place_container);
        mParkingPlaceTextView = (TextView) rootView.findViewById(R.id.parking_place);
        mDeletePlaceButton = (ImageButton) rootView.findViewById(R.id.delete_place);
        mLayoutMap = rootView.findViewById(R.id.view_map);

        // Every control routes to onClick, which tells them apart by comparing view identity.
        mImageButtonCall.setOnClickListener(this);
        mParkingButton.setOnClickListener(this);
        mImageButtonMap.setOnClickListener(this);
        mLayoutMap.setOnClickListener(this);
        mDeletePlaceButton.setOnClickListener(this);
        mBookingButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * The chosen place comes back through onActivityResult under PARKING_PLACE_REQUEST.
     */
    private void clickSelectParkingPlace() {

        //redirect to select place
        startActivityForResult(new Intent(getActivity(), ParkingActivity.class), PARKING_PLACE_REQUEST);
    }

    private void clickOpenMapWithParkingPlace() {
        // Without the map library the user gets a toast instead of a map.
        if (MapActivity.isLibraryAvailable(getContext())) {
            AnalyticsUtils.getInstance().click(AnalyticsUtils.KLATClick.KLATClick_Action_ServiceParking_SHOWNO, null);
            startActivity(MapActivity.buildWithParamsWithAfaparkSelected(getActivity()));
        }
        else {
            Toast.makeText(getActivity(), R.string.unavailable_map, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Dispatches by the clicked view. The call, map and booking branches rely on mSelectedService
     * having been set by a cell click.
     */
    @Override
    public void onClick(View view) {
        if (view == mImageButtonCall) {
            Actions.getInstance().startDialIntent(getActivity(), mSelectedService.getPhoneNumber());
        }
        else if (view == mImageButtonMap || view == mLayoutMap) {
            Actions.getInstance().startMapActivity(getActivity(), mSelectedService.getId());
        }
        else if (view == mParkingButton) {
            // If the lookup throws, p stays null and the user is sent to pick a place rather than
            // to the map.
            ParkingPlace p = null;
            try {
                p = BeaconMillenaireManager.getParkingPlace();
            } catch (Exception e) {

            }
            if (p == null) {
                clickSelectParkingPlace();
            }
            else {
                clickOpenMapWithParkingPlace();
            }
        }
        else if (view == mDeletePlaceButton) {
            // Clears the stored place; the display is reset below even if storing fails.
            try {
                BeaconMillenaireManager.setParkingPlace(null);
            } catch (Exception e) {
                Log.w(TAG, "Error during setParkingPlace", e);
            }

            showParkingPlace(null);
        }
        else if(view == mBookingButton) {
            Log.d(TAG, "Launch webbrowser with URL " + mSelectedService.getBookUrl());

            Uri webpage = Uri.parse(mSelectedService.getBookUrl());
            Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
            // Starts the browser only if some activity can handle the URL, so a URL that nothing
            // can open is ignored.
            if (myIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(myIntent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results are ignored; the picked place is expected in the "place"
        // extra.
        if (resultCode == Activity.RESULT_OK && requestCode == PARKING_PLACE_REQUEST) {
            ParkingPlace p = data.getParcelableExtra("place");
            try {
                BeaconMillenaireManager.setParkingPlace(p);
            } catch (Exception e) {
                Log.w(TAG, "Error during setParkingPlace", e);
            }
            // The display shows the picked place even if persisting it threw.
            showParkingPlace(p);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before initGui, because the adapter counts and builds its pages from
        // mServicesList.
        mServicesList = DataHandler.getInstance().loadServicesList(DataHandler.ServicesListType.ALL);
        initGui();

        final int firstSelectedServicePosition = getFirstSelectedServicePosition();
        mViewPager.setCurrentItem(firstSelectedServicePosition, true);
        // Posted so it runs after the pager has laid out its children, since getView only finds
        // cells already added. performClick runs the cell's listener, which sets mSelectedService
        // and fills the detail area. If the cell is not found, nothing is selected.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                View firstService = mServiceAdapter.getView(firstSelectedServicePosition);
                if (firstService != null){
                    firstService.performClick();
                }
            }
        });
        if (getActivity() instanceof NavigationDrawerActivity) {
            ((NavigationDrawerActivity) getActivity()).shouldCloseDrawer();
        }



    }

    /**
     * Registered here and unregistered in onPause, so parking updates only redraw the screen while
     * it is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(BeaconMillenaireManager.ACTION_NEEDTOUPDATE_PARKINGAFAPARK);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mAFAPARKBroadcaster, ifilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mAFAPARKBroadcaster);
    }

    /**
     * On the update action, re-reads the stored place from BeaconMillenaireManager and redraws the
     * parking section.
     */
    private BroadcastReceiver mAFAPARKBroadcaster = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(BeaconMillenaireManager.ACTION_NEEDTOUPDATE_PARKINGAFAPARK)) {
                try {
                    showParkingPlace(BeaconMillenaireManager.getParkingPlace());
                } catch (Exception e) {
                    Timber.w("Process event error", e);
                }
            }
        }
    };

    /**
     * Linear search by id. Example: ids [5, 8, 12] with mSelectedServiceId 8 gives 1; an id of 0,
     * or an id such as 99 that is not in the list, gives 0.
     */
    private int getFirstSelectedServicePosition() {
        int result = 0;
        if (mServicesList != null && !mServicesList.isEmpty() && mSelectedServiceId > 0) {
            for (int i = 0; i < mServicesList.size(); i++) {
                if (mServicesList.get(i).getId() == mSelectedServiceId) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    private void initGui() {
        // The screen width decides how many cells fit per screen in ServiceAdapter.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        mServiceAdapter = new ServiceAdapter(width);
        mViewPager.setAdapter(mServiceAdapter);

        mViewPager.setPageMargin(-1);
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Inform parent layout to not steal any touch events on Viewpager/Horizontal Scrollview touch
                mViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                return false; // let the ViewPager handle the event itself
            }
        });

        // Draws the initial parking state from the stored place.
        try {
            showParkingPlace(BeaconMillenaireManager.getParkingPlace());
        } catch (Exception e) {
            Log.w(TAG, "Error during showParkingPlace", e);
        }
    }

    /**
     * Only Config.PARAM_Type_Parking == 1 enables parking, and then this switches between the
     * saved place and an input prompt. In that mode the button's visibility is left to
     * initServiceLayout, which shows it only for parking services. Any other value hides the
     * button and the title.
     */
    private void showParkingPlace(ParkingPlace p) {
        if (Config.PARAM_Type_Parking == 1) {
            if (p != null) {
                mParkingPlaceContainer.setVisibility(View.VISIBLE);
                mParkingButton.setText(getString(R.string.guide_to_parking_place));
                // The your_car_is string is formatted with the place's level, then its id.
                mParkingPlaceTextView.setText(getString(R.string.your_car_is, p.level, p.id));
            } else {
                mParkingPlaceContainer.setVisibility(View.GONE);
                mParkingButton.setText(getString(R.string.input_parking_place));
            }
        }
        else {
            mParkingButton.setVisibility(View.GONE);
            mParkingTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Each section is hidden when its text is blank, so a previously selected service leaves
     * nothing stale behind.
     */
    private void initServiceLayout(Service service) {
        if (StringUtils.isNotBlank(service.getTitle())) {
            mTextViewTitle.setText(service.getTitle());
            mTextViewTitle.setVisibility(View.VISIBLE);
        }
        else {
            mTextViewTitle.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(service.getText())) {
            mTextViewDescription.setText(Html.fromHtml(service.getText()));
            mTextViewDescription.setVisibility(View.VISIBLE);
        }
        else {
            mTextViewDescription.setVisibility(View.GONE);
        }

        // Both a parking service and parking type 1 are required; otherwise the parking controls
        // are hidden.
        if (service.isParking() && Config.PARAM_Type_Parking == 1) {
            mParkingButton.setVisibility(View.VISIBLE);
            mParkingTitle.setVisibility(View.VISIBLE);
        }
        else {
            mParkingButton.setVisibility(View.GONE);
            mParkingTitle.setVisibility(View.GONE);
        }

        if (StringUtils.isNotBlank(service.getBookUrl())) {
            mBookingButton.setVisibility(View.VISIBLE);
        }
        else {
            mBookingButton.setVisibility(View.GONE);
        }

        initBoundedShopLightList(service);
        initActionBar(service);
    }

    /**
     * Generic services hide the whole bar. Otherwise a phone number shows the combined
     * call-and-map layout, and without one only the standalone map view is shown.
     */
    private void initActionBar(Service service) {
        if (!service.isGeneric()) {
            mLayoutActionBar.setVisibility(View.VISIBLE);

            if (StringUtils.isNotBlank(service.getPhoneNumber())) {
                mLayoutCallAndMap.setVisibility(View.VISIBLE);
                mLayoutMap.setVisibility(View.GONE);
            }
            else {
                mLayoutMap.setVisibility(View.VISIBLE);
                mLayoutCallAndMap.setVisibility(View.GONE);
            }
        }
        else {
            mLayoutActionBar.setVisibility(View.GONE);
        }
    }

    private void initBoundedShopLightList(Service service) {
        // Cleared first so that switching services does not pile up the previous service's shops.
        mGridLayoutBoundedShopsList.removeAllViews();
        final List<ShopLight> shopLightList = DataHandler.getInstance()
                .loadShopsList(DataHandler.ShopsListType.FOR_SERVICE, service);
        if (shopLightList != null && !shopLightList.isEmpty()) {
            NewsActivity.displayShopsListInGridLayout(getActivity(), shopLightList, mGridLayoutBoundedShopsList);
        }
    }

    /**
     * Pager adapter whose pages are narrower than the screen, so several service cells show at
     * once.
     */
    private class ServiceAdapter extends PagerAdapter {

        private final int mAvailableWidth;
        private final int mNumberOfPagesOnScreen;

        private ServiceAdapter(final int availableWidth) {
            if (availableWidth <= 0) {
                throw new IllegalArgumentException("availableWidth must be > 0, current value is " + availableWidth);
            }
            mAvailableWidth = availableWidth;
            // Cells per screen is the width divided by the minimum cell width, forced to an odd
            // number. Example: 1080 px / 300 px = 3, which stays 3; 1080 / 250 = 4, which becomes
            // 3.
            final int minServiceCellWidth = getActivity().getResources()
                    .getDimensionPixelSize(R.dimen.min_cell_service_width);
            int nbrPage = (mAvailableWidth / minServiceCellWidth);
            mNumberOfPagesOnScreen = (nbrPage % 2 == 0) ? nbrPage - 1 : nbrPage;
        }

        @Override
        public int getCount() {
            return (mServicesList != null ? mServicesList.size() : 0);
        }

        @Override
        public float getPageWidth(int position) {
            // Each page takes this fraction of the pager width. For example, 3 cells per screen
            // gives each a third.
            return 1f / mNumberOfPagesOnScreen;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's view is also its key object, as returned by instantiateItem.
            return view == object;
        }

        /**
         * Inflates a cell, sets its scroll title, and loads its icon with ImageLoader, showing the
         * spinner until loading completes. Each cell's click listener makes its service the
         * selected one.
         */
        @Override
        public View instantiateItem(final ViewGroup container, final int position) {
            final Service service = mServicesList.get(position);
            final ArrowRelativeLayout rootView = (ArrowRelativeLayout) mLayoutInflater.inflate(R.layout.layout_cell_service, container, false);
            rootView.setDefaultWhenInit();
            TextView textView = (TextView) rootView.findViewById(android.R.id.text1);
            textView.setText(service.getTitleScroll());
            View layoutImageView = rootView.findViewById(R.id.layout_image_view);
            final ProgressBar progressBar = (ProgressBar) layoutImageView.findViewById(android.R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) layoutImageView.findViewById(R.id.image_view);
            // Tints the loaded icon white.
            imageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            rootView.setSelected(false);

            ImageLoader.getInstance().displayImage(service.getImageUrl(), imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears selection on every cell, then selects this one, so only one cell is
                    // highlighted.
                    container.dispatchSetSelected(false);
                    rootView.setSelected(true);

                    mSelectedService = service;
                    // Scrolls the pager so the clicked cell becomes its current item.
                    mViewPager.setCurrentItem(position, true);
                    initServiceLayout(service);
                    AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Services_TITLE, AnalyticsUtils.buildParam("TITLE", service.getTitle()));
                }
            });
            // Position tag that getView matches against to find this cell.
            rootView.setTag(R.id.position, position);
            container.addView(rootView);

            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Scans the pager's current children for the one tagged with the given position. It
         * returns null when that page is not instantiated, for example when it is far off screen.
         */
        View getView(final int position) {
            View result = null;
            if (mViewPager != null) {
                // iterate over all views in view pager
                for (int i = 0; i <= mViewPager.getChildCount(); i++) {
                    View child = mViewPager.getChildAt(i);
                    // position of the adapter item for this view in the viewpager is saved in the "position" tag
                    if (child != null
                            && child.getTag(R.id.position) != null
                            && (int) child.getTag(R.id.position) == position) {
                        // found, break out of loop
                        result = child;
                        break;
                    }
                }
            }
            return result;
        }
    }
}
