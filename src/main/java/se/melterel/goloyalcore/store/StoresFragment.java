/*
 * Shows stores either as a list or on a map, with a search field that filters both at once. When
 * the view is built, the stores are fetched once through the web API and kept in a static field,
 * so later instances fill their views from that cache without another request. The map view exists
 * only when maps are enabled, is kept across view recreation and is released in onDestroy. Floor
 * plans are fetched lazily the first time the map tab is chosen, and tapping a store in either
 * view opens its detail screen by id.
 */
package se.melterel.goloyalcore.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.FloorPlan;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class StoresFragment extends BaseFragment implements StoresView.OnStoreClickListener {

    public final static String TAG = StoresFragment.class.getSimpleName();
    /**
     * Static, so the fetched stores outlive this fragment and are reused by every later instance
     * for the life of the process; null means not loaded yet.
     */
    private static List<Store> mStores;
    /**
     * Static and shared by all instances; setFragmentProperties changes what every later
     * getFragmentProperties call returns.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);
    private RadioButton mListButton;
    private RadioButton mMapButton;
    /**
     * Created once and reused across onCreateView calls; only onDestroy releases it and sets it
     * back to null.
     */
    private StoresMapView mMapView;
    private StoresListView mListLayout;
    private LinearLayout mMapLayout;
    private EditText mSearchField;
    private View mView;
    /**
     * Stays null until a floor plan request succeeds, which lets a failed load be retried on the
     * next switch to the map.
     */
    private List<FloorPlan> mFloorPlans;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment StoresFragment.
     */
    public static StoresFragment newInstance() {
        return new StoresFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stores, container, false);
        mListButton = (RadioButton) view.findViewById(R.id.store_list_button);
        mMapButton = (RadioButton) view.findViewById(R.id.store_map_button);
        mListLayout = (StoresListView) view.findViewById(R.id.stores_list_layout);
        mMapLayout = (LinearLayout) view.findViewById(R.id.stores_map_container);
        // This fragment receives taps from both the list and the map through onStoreClick.
        mListLayout.setOnStoreClickListener(this);

        if (mGoLoyalCore.getProperties().isMapsEnabled()) {
            if (mMapView == null) {
                mMapView = new StoresMapView(getContext());
            }
            // A reused map view may still sit inside the previous view hierarchy; Android's
            // addView throws an IllegalStateException for a child that already has a parent, so it
            // is detached first.
            if (mMapView.getParent() != null) {
                // The map view is still attached to a previous layout, detach it before reuse.
                ((ViewGroup) mMapView.getParent()).removeView(mMapView);
            }
            mMapLayout.addView(mMapView);
            mMapView.setOnStoreClickListener(this);
            // Any camera movement hides the keyboard and drops focus from the search field.
            mMapView.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {
                    closeKeyboard();
                }
            });
        } else {
            // With maps disabled mMapView stays null, and every later use of it is guarded by a
            // null check.
            FrameLayout topBar = (FrameLayout) view.findViewById(R.id.store_top_bar);
            topBar.setVisibility(View.GONE);
        }

        // Runs after mListLayout and mMapView are set up, because both the cached path and the
        // network callback call init on them.
        getStores();

        mView = view;
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSearchField = (EditText) view.findViewById(R.id.store_search);
        setupSearchField(view);

        RadioGroup toggle = (RadioGroup) view.findViewById(R.id.store_toggle);
        toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                closeKeyboard();
                // The selected tab gets the primary colour and the other white; only one of the
                // list and map containers is visible at a time.
                if (id == R.id.store_list_button) {
                    mListButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    mMapButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    mListLayout.setVisibility(View.VISIBLE);
                    mMapLayout.setVisibility(View.GONE);
                } else if (id == R.id.store_map_button) {
                    mListButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    mMapButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    mListLayout.setVisibility(View.GONE);
                    mMapLayout.setVisibility(View.VISIBLE);

                    // Floor plans are requested only on the first switch to the map, or again
                    // after a failed request left mFloorPlans null.
                    if (mFloorPlans == null) {
                        loadFloorPlans();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.store_title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forwards the destroy to the map view and drops the reference, so a later onCreateView on
        // this instance builds a fresh one.
        if (mMapView != null) {
            mMapView.onDestroy();
            mMapView = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root reference is released here; mMapView survives so it can be reattached in
        // the next onCreateView.
        mView = null;
    }

    private void getStores() {
        // A null cache means a first load: show progress, fetch, then fill both views; otherwise
        // the cached list fills them with no request.
        if (mStores == null) {
            displayProgressDialog(true, null, getString(R.string.generic_loading));

            mGoLoyalCore.getWebApi().getStores(new ResponseCallback<List<Store>>() {
                @Override
                public void onSuccess(List<Store> object) {
                    // Stored in the static field before the views are filled, so later instances
                    // reuse it.
                    mStores = object;
                    if (mMapView != null) {
                        mMapView.init(mStores, getActivity());
                    }
                    mListLayout.init(mStores);
                    displayProgressDialog(false);
                }

                @Override
                public void onError(int code, String message) {
                    Log.d(TAG, "getStores call failed: " + code + " - " + message);
                    displayProgressDialog(false);
                    // On failure mStores stays null, so the next getStores call issues the request
                    // again.
                    mErrorHandler.handle(code, message);
                }
            });
        } else {
            if (mMapView != null) {
                mMapView.init(mStores, getActivity());
            }
            mListLayout.init(mStores);
        }
    }

    private void loadFloorPlans() {
        displayProgressDialog(true, null, getString(R.string.generic_loading));

        GoLoyalCore.getInstance().getWebApi().getFloorPlans(new ResponseCallback<List<FloorPlan>>() {
            @Override
            public void onSuccess(List<FloorPlan> object) {
                mFloorPlans = object;
                if (mMapView != null) {
                    mMapView.setFloorPlans(mFloorPlans);
                }
                displayProgressDialog(false);
            }

            @Override
            public void onError(int code, String message) {
                mErrorHandler.handle(code, message);
                if (mMapView != null) {
                    // The map view is still told of the failure with null floor plans, while
                    // mFloorPlans stays null so the request can be retried.
                    mMapView.setFloorPlans(null);
                }
                displayProgressDialog(false);
            }
        });
    }

    private void closeKeyboard() {
        // Hiding the keyboard needs the host to be a BaseActivity; clearing focus from the search
        // field happens either way.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).closeKeyboard();
        }
        if (mSearchField != null) {
            mSearchField.clearFocus();
        }
    }

    private void setupSearchField(View view) {
        final ImageButton clearButton = (ImageButton) view.findViewById(R.id.store_search_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged, which hides this button and resets both
                // filters to show every store.
                mSearchField.setText("");
                closeKeyboard();
            }
        });

        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while there is text to clear.
                if (s != null && s.length() != 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
                // Both views receive the same query text on every change.
                if (StoresFragment.this.mMapView != null) {
                    StoresFragment.this.mMapView.applyFilter(s.toString());
                }
                StoresFragment.this.mListLayout.applyFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onStoreClick(Store store) {
        closeKeyboard();
        // A null store is ignored; otherwise the detail screen is opened by the store's id, which
        // the list view has already checked is not null.
        if (store != null) {
            replaceFragment(StoreDetailFragment.newInstance(store.getId()));
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(FragmentProperties fragmentProperties) {
        mFragProps = fragmentProperties;
    }
}
