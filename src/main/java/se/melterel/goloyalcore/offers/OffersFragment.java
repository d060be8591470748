/*
 * Shows a scrollable list of offers in a RecyclerView. The list comes from the fragment arguments
 * or, when none was passed, from a getOffers web call whose result replaces the adapter data when
 * it returns. When the shared fragment properties enable the toolbar options menu, picking a sort
 * item stores order-by and sort values in the global properties and reloads the list from the web
 * API. The first fully visible row is remembered in onPause and scrolled back to when the view is
 * rebuilt. Tapping an offer opens its detail fragment if the offer is public or the user is logged
 * in; otherwise it opens the login activity.
 */
package se.melterel.goloyalcore.offers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class OffersFragment extends BaseFragment implements OffersAdapter.OnItemClickListener {
    private static final String TAG = OffersFragment.class.getSimpleName();
    private static final String ARG_OFFER_LIST = "arg_offer_list";
    /**
     * Static, so every instance shares one properties object, and getFragmentProperties reads it
     * on each call; setFragmentProperties swaps it for all instances, including ones already
     * showing.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, true);

    private OffersAdapter mAdapter;
    private List<Offer> mOffers;
    private RecyclerView mRecyclerView;
    /**
     * Starts at 0 so a first view shows the top; onPause overwrites it and onCreateView scrolls to
     * it.
     */
    private int mScrollPos = 0;

    public OffersFragment() {

    }

    public static OffersFragment newInstance() {
        return new OffersFragment();
    }

    /**
     * The list travels as a Serializable argument; onCreateView reads it back and then skips the
     * web call.
     */
    public static OffersFragment newInstance(ArrayList<Offer> offerList) {
        OffersFragment fragment = new OffersFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_OFFER_LIST, offerList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getFragmentProperties().getShowToolbarOptionsMenu() == true) {
            // Only show the sort menu when the fragment properties ask for it.
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getFragmentProperties().getShowToolbarOptionsMenu() == true) {
            inflater.inflate(R.menu.offers_order_popup_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The reload below runs for any selected item while the menu is enabled, including ids
        // matched by none of the branches. The order values are stored before the request is
        // issued.
        if (getFragmentProperties().getShowToolbarOptionsMenu() == true) {
            if (item.getItemId() == R.id.toolbar_offers_order_popup_item_1) {
                // Order by store a-z
                GoLoyalCore.getInstance().getProperties().setOffersOrderBy("store");
                GoLoyalCore.getInstance().getProperties().setOffersSort("asc");

            } else if (item.getItemId() == R.id.toolbar_offers_order_popup_item_2) {
                // Order by end dates first
                GoLoyalCore.getInstance().getProperties().setOffersOrderBy("enddate");
                GoLoyalCore.getInstance().getProperties().setOffersSort("asc");

            } else if (item.getItemId() == R.id.toolbar_offers_order_popup_item_3) {
                // Order by start dates first
                GoLoyalCore.getInstance().getProperties().setOffersOrderBy("startdate");
                GoLoyalCore.getInstance().getProperties().setOffersSort("asc");

            }

            // The response replaces mOffers and the adapter data as a whole rather than being
            // merged.
            mGoLoyalCore.getWebApi().getOffers(new ResponseCallback<List<Offer>>() {
                @Override
                public void onSuccess(List<Offer> response) {
                    mOffers = response;
                    mAdapter.setData(mOffers);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "getOffers call failed: " + errorCode + " - " + message);
                    mErrorHandler.handle(errorCode, message);
                }
            });

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer_list, container, false);

        // Arguments exist only when the list overload of newInstance was used; the no-argument
        // factory leaves them null.
        if (getArguments() != null) {
            mOffers = (List) getArguments().getSerializable(ARG_OFFER_LIST);
        }

        getActivity().setTitle(R.string.offer_title);

        // The cast relies on the layout's root view being the RecyclerView itself.
        mRecyclerView = (RecyclerView) view;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mOffers may still be null here; the adapter receives real data later through setData.
        mAdapter = new OffersAdapter(getContext(), mOffers, this);
        mRecyclerView.setAdapter(mAdapter);

        // Only fetch when nothing came from the arguments. A list fetched earlier stays in the
        // field while this instance lives, so rebuilding the view does not fetch it again.
        if (mOffers == null) {
            mGoLoyalCore.getWebApi().getOffers(new ResponseCallback<List<Offer>>() {
                @Override
                public void onSuccess(List<Offer> response) {
                    mOffers = response;
                    mAdapter.setData(mOffers);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "getOffers call failed: " + errorCode + " - " + message);
                    mErrorHandler.handle(errorCode, message);
                }
            });
        }

        // Runs before an asynchronous load returns, so it applies to whatever rows the adapter
        // holds at that moment.
        mRecyclerView.getLayoutManager().scrollToPosition(mScrollPos);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecyclerView != null) {
            // Stores RecyclerView.NO_POSITION (-1) unchanged when no row is completely visible.
            mScrollPos = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
    }

    @Override
    public void onItemClick(Offer offer) {
        if (offer.getPublic() || mGoLoyalCore.isUserLoggedIn()) {
            replaceFragment(OfferDetailFragment.newInstance(offer));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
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
