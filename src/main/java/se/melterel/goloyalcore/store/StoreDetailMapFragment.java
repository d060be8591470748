/*
 * Shows a single store on a StoresMapView. The store arrives as a serialized argument, is read in
 * onCreate, and is handed with the activity to the map's init once the view exists. onDestroy and
 * onLowMemory are forwarded to the map view.
 */
package se.melterel.goloyalcore.store;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class StoreDetailMapFragment extends BaseFragment {
    public static final String ARG_STORE = "ARG_STORE";
    private static final String TAG = "StoreDetailMapFragment";
    private Store mStore;
    private StoresMapView mMapView;
    /**
     * Static and shared by every instance; setFragmentProperties replaces it for all of them.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);


    /**
     * With no arguments, mStore stays null and init receives null.
     */
    public static Fragment newInstance () {
        return new StoreDetailMapFragment();
    }

    public static Fragment newInstance (Store store) {
        StoreDetailMapFragment fragment = new StoreDetailMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STORE, store);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mStore = (Store) getArguments().getSerializable(ARG_STORE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout parameters are not resolved against a
        // container.
        return inflater.inflate(R.layout.fragment_store_details_map, null);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mMapView = (StoresMapView)view.findViewById(R.id.map);
        mMapView.init(mStore, getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map view is set only in onViewCreated, so it is null if the view was never created.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mMapView != null) {
            // Forwards the low-memory signal to the map view, if one exists.
            mMapView.onLowMemory();
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(FragmentProperties mFragProps) {
        StoreDetailMapFragment.mFragProps = mFragProps;
    }
}
