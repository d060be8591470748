/*
 * Shows the list of rewards fetched from the web API, with a spinner while loading and an
 * empty-state text when none come back. onCreateView builds and themes the views from the GoPlay
 * singleton, attaches an adapter over mRewards and starts getRewards every time the view is
 * created. The response callback refills that same list in place and notifies the adapter, so the
 * fragment and the adapter share one list object. Tapping a reward opens its detail fragment, and
 * the history button opens the history fragment.
 */
package se.melterel.goloyalcore.goplay.vouchers;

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
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.components.RoundedButton;
import se.melterel.goloyalcore.goplay.history.HistoryFragment;
import se.melterel.goloyalcore.models.Reward;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class RewardsFragment extends BaseFragment implements RewardsAdapter.OnItemClickListener {

    private static final String TAG = RewardsFragment.class.getSimpleName();

    /**
     * This is the same list object the adapter holds. It is filled in place rather than replaced,
     * so the adapter sees new items after notifyDataSetChanged.
     */
    private List<Reward> mRewards;
    private RewardsAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mEmptyText;

    public static RewardsFragment newInstance() {
        return new RewardsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_rewards, container, false);

        RoundedButton button = (RoundedButton) view.findViewById(R.id.goplay_rewards_history_button);
        button.setTypeface(GoPlay.getInstance().theme.font.bold);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(HistoryFragment.newInstance());
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.goplay_rewards_recycler_view);
        mProgressBar = (ProgressBar) view.findViewById(R.id.goplay_rewards_progress_bar);
        mEmptyText = (TextView) view.findViewById(R.id.goplay_rewards_empty_text);

        // SRC_ATOP paints the theme colour only where the spinner drawable is already drawn, so
        // the spinner keeps its shape and takes on the colour.
        mProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);
        mEmptyText.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        mEmptyText.setTypeface(GoPlay.getInstance().theme.font.regular);
        // The empty text stays hidden until a fetch returns no rewards.
        mEmptyText.setVisibility(View.GONE);

        // The field lives as long as the fragment instance, so a recreated view reuses the old
        // list. Its old items remain until the new fetch clears them.
        if (mRewards == null) {
            mRewards = new ArrayList<>();
        }
        mAdapter = new RewardsAdapter(getContext(), mRewards, this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mAdapter);

        // The fetch runs on every onCreateView, so coming back to this fragment reloads the
        // rewards.
        getRewards();

        return view;
    }

    /**
     * Switches between the spinner and the list. The empty text is left as it is.
     */
    private void showLoadingIndicator(boolean state) {
        if (state) {
            mProgressBar.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    private void getRewards() {
        showLoadingIndicator(true);
        mGoLoyalCore.getWebApi().getRewards(new ResponseCallback<List<Reward>>() {
            @Override
            public void onSuccess(List<Reward> rewards) {
                // Clearing and refilling keeps the same instance that was passed to the adapter,
                // so a notify is enough to redraw.
                mRewards.clear();
                mRewards.addAll(rewards);
                mAdapter.notifyDataSetChanged();
                // For example, zero rewards shows the empty text and hides the list, while three
                // rewards hides the text and shows the list.
                if (rewards != null && rewards.size() > 0) {
                    mEmptyText.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyText.setVisibility(View.VISIBLE);
                    mRecyclerView.setVisibility(View.GONE);
                }
                // The spinner is hidden directly instead of through showLoadingIndicator(false),
                // which would make the list visible again even when it is empty.
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(int statusCode, String body) {
                // On failure the list is shown with whatever items it held before, and the status
                // code and body go to the error handler.
                showLoadingIndicator(false);
                mErrorHandler.handle(statusCode, body);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackButton(true);
        setTitle(getString(R.string.goplay_rewards_title));
    }

    @Override
    public void onItemClick(Reward reward) {
        replaceFragment(RewardDetailsFragment.newInstance(reward));
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }

}
