/*
 * Lists campaigns in a RecyclerView and opens the offers of a chosen campaign. The campaign list
 * is fetched from the web API only while mCampaigns is still null. Because the list is held by the
 * fragment, a rebuilt view reuses it and scrolls back to the row recorded in onPause. Tapping a
 * campaign's offers button fetches that campaign's offers and replaces this fragment with an
 * OffersFragment built from them. Each request shows a progress dialog that its callbacks hide
 * again.
 */
package se.melterel.goloyalcore.campaigns;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.offers.Campaign;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

/**
 * A simple list fragment showing available campaigns
 *
 */
public class CampaignsFragment extends BaseFragment implements CampaignsAdapter.OnCampaignOffersClickListener {

    private static final String TAG = "CampaignsFragment";

    private List<Campaign> mCampaigns;
    private RecyclerView mRecyclerView;

    private CampaignsAdapter mAdapter;

    // Scroll position restored when the view is recreated
    private int mScrollPos = 0;

    /**
     * Static, so one set of properties is shared by every instance, and setFragmentProperties
     * changes it for all of them, existing ones included.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    public static CampaignsFragment newInstance() {
        CampaignsFragment fragment = new CampaignsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campaigns, container, false);
        mRecyclerView = (RecyclerView) v;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // mCampaigns may still be null here; the adapter then shows zero items until the load
        // callback fills it.
        mAdapter = new CampaignsAdapter(getContext(), mCampaigns, this);
        mRecyclerView.setAdapter(mAdapter);

        // Null means no load has succeeded yet; a failed load leaves it null, so the next view
        // creation requests the list again.
        if (mCampaigns == null) {
            displayProgressDialog(true, null, getString(R.string.generic_loading));
            mGoLoyalCore.getWebApi().getCampaigns(new ResponseCallback<List<Campaign>>() {
                @Override
                public void onSuccess(List<Campaign> campaigns) {
                    // Stored in the fragment as well as in the adapter so the list outlives this
                    // view and skips the reload next time.
                    mCampaigns = campaigns;
                    mAdapter.setData(mCampaigns);
                    mAdapter.notifyDataSetChanged();
                    displayProgressDialog(false);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.d(TAG, "getCampaigns call failed: " + errorCode + " - " + errorMessage);
                    mErrorHandler.handle(errorCode, errorMessage);
                    displayProgressDialog(false);
                }
            });

        } else {
            // Restore the saved scroll position
            mRecyclerView.getLayoutManager().scrollToPosition(mScrollPos);
        }

        displayProgressDialog(false);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecyclerView != null) {
            // Records the first fully visible row; when no row is fully visible,
            // LinearLayoutManager returns RecyclerView.NO_POSITION (-1).
            mScrollPos = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume rather than once, so the title comes back whenever this fragment is
        // shown again.
        getActivity().setTitle(R.string.campaigns_title);
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(FragmentProperties properties) {
        mFragProps = properties;
    }

    @Override
    public void onOffersClick(int campaignId) {
        displayProgressDialog(true, null, getString(R.string.generic_loading));
        mGoLoyalCore.getWebApi().getCampaignOffers(campaignId, new ResponseCallback<List<Offer>>() {
            @Override
            public void onSuccess(List<Offer> offers) {
                // Cast to ArrayList because OffersFragment.newInstance takes that type.
                replaceFragment(OffersFragment.newInstance((ArrayList<Offer>) offers));
                displayProgressDialog(false);
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                mErrorHandler.handle(errorCode, errorMessage);
                displayProgressDialog(false);
            }
        });
    }

}
