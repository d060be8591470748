/*
 * Shows the campaigns from the web API in a vertical list and fetches them anew each time the view
 * is created. mCampaigns is the one list that both the fragment and CampaignsAdapter read: a
 * successful response clears and refills it, then the adapter is told to redraw. While the request
 * runs the spinner replaces the list. A null or empty answer shows the empty-text view, and errors
 * go to the inherited mErrorHandler.
 */
package se.melterel.goloyalcore.goplay.campaigns;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.offers.Campaign;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class CampaignsFragment extends BaseFragment {
    private CampaignsAdapter mAdapter;
    private List<Campaign> mCampaigns;
    private RecyclerView mRecyclerView;
    private TextView mEmptyText;
    private ProgressBar mProgressBar;

    public CampaignsFragment() {
    }

    public static CampaignsFragment newInstance() {
        return new CampaignsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_campaigns, container, false);

        mEmptyText = (TextView) view.findViewById(R.id.goplay_campaigns_empty_text);
        mEmptyText.setTypeface(GoPlay.getInstance().theme.font.regular);
        mEmptyText.setTextColor(GoPlay.getInstance().theme.color_2.primary);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.goplay_campaigns_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        mProgressBar = (ProgressBar) view.findViewById(R.id.goplay_campaigns_progress_bar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);

        // The list lives on the fragment and is created only once. A recreated view gets a new
        // adapter over the same instance, and the callback below fills the list that adapter
        // shows.
        if (mCampaigns == null) {
            mCampaigns = new ArrayList<>();
        }
        mAdapter = new CampaignsAdapter(getContext(), mCampaigns);
        mRecyclerView.setAdapter(mAdapter);

        loadCampaigns();

        return view;
    }

    private void loadCampaigns() {
        showLoadingIndicator(true);
        GoLoyalCore.getInstance().getWebApi().getCampaigns(new ResponseCallback<List<Campaign>>() {
            @Override
            public void onSuccess(List<Campaign> campaigns) {
                showLoadingIndicator(false);
                // Clearing first makes a refetch replace the items instead of appending to them,
                // and leaves the list empty for a null or zero-size answer.
                mCampaigns.clear();
                if (campaigns == null || campaigns.size() <= 0) {
                    showEmptyText(true);
                } else {
                    mCampaigns.addAll(campaigns);
                    showEmptyText(false);
                }
                // Needed because the adapter holds this same list and learns of the change only
                // through this call.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                showLoadingIndicator(false);
                // On error the list keeps whatever it held before, and the empty text is left as
                // it was.
                mErrorHandler.handle(errorCode, errorMessage);
            }
        });
    }

    private void showEmptyText(boolean empty) {
        if (empty) {
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            mEmptyText.setVisibility(View.GONE);
        }
    }

    private void showLoadingIndicator(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the list's space in the layout while the spinner
            // shows.
            mRecyclerView.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackButton(true);
        setTitle(getString(R.string.goplay_campaigns_title));
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }
}
