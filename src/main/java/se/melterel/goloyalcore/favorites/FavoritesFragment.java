/*
 * Hosts the favorites pager and fills it from the web API. onCreateView inflates the layout,
 * attaches a FavoriteAdapter built on the child fragment manager and starts loadData. The pager
 * first shows the pages built for null lists. When the favorites response arrives, the stores and
 * offers go to the adapter and the pager is told to rebuild. Request errors are passed to an
 * ErrorHandler for the hosting activity.
 */
package se.melterel.goloyalcore.favorites;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.responses.FavoritesResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.FragmentProperties;

/**
 * Main favorites fragment containing two tabs for favorite stores and offers.
 */

public class FavoritesFragment extends BaseFragment {

    public static final String TAG = "FavoritesFragment";

    private FavoriteAdapter mAdapterViewPager;
    private ViewPager mPager;
    private List<Offer> mOffers;
    private List<Store> mStores;

    /**
     * Static, so every instance shares these properties, and setFragmentProperties changes them
     * for all instances.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);


    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume, so the title comes back after returning from another screen.
        getActivity().setTitle(R.string.favorites_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_favorite_layout, container, false);
        mPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The page fragments are managed by this fragment's child fragment manager.
        mAdapterViewPager = new FavoriteAdapter(getChildFragmentManager(), getContext());
        mPager.setAdapter(mAdapterViewPager);

        // Runs on every view creation, so the favorites are fetched again whenever the view is
        // rebuilt.
        loadData();
        return rootView;
    }

    private void loadData() {

        mGoLoyalCore.getWebApi().getFavorites(new ResponseCallback<FavoritesResponse>() {

            @Override
            public void onSuccess(FavoritesResponse response) {
                mStores = response.getStores();
                mOffers = response.getOffers();
                mAdapterViewPager.setData(mStores, mOffers);
                // setData alone only stores the lists, so this call is what makes the pager drop
                // its current pages and show the new data.
                mAdapterViewPager.notifyDataSetChanged();
            }

            @Override
            public void onError(int httpStatus, String errorMessage) {
                new ErrorHandler(getActivity()).handle(httpStatus, errorMessage);
            }
        });
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(FragmentProperties mFragProps) {
        FavoritesFragment.mFragProps = mFragProps;
    }
}
