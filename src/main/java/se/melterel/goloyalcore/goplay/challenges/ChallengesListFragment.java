/*
 * Shows one tab's challenges in a two-column grid. It fetches challenge chains from the web API
 * with a filter and order chosen by the mode argument, then shows each chain's current challenge.
 * Completed challenges without chain rewards are left out. A progress bar covers the grid while a
 * request is pending, and an empty-text view appears whenever the adapter reports no items.
 * mDataValid records whether the shown data is current. The parent clears it through
 * invalidateData and reloads through loadDataIfNeeded. onResume always reloads. Clicks and
 * favorite toggles go to the parent fragment.
 */
package se.melterel.goloyalcore.goplay.challenges;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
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
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.ChallengeChain;
import se.melterel.goloyalcore.responses.ChallengeChainsResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class ChallengesListFragment extends BaseFragment implements ChallengesAdapter.OnItemClickListener{

    private static final String ARG_MODE = "arg_mode";
    private static final String ARG_POS = "arg_pos";
    private static final String TAG = "ChallengesListFragment";

    public static final String MODE_ALL = "mode_all";
    public static final String MODE_FAVORITES = "mode_favorites";
    public static final String MODE_ONGOING = "mode_ongoing";

    /**
     * Order and filter values passed to getChallengeChains. A null filter requests unfiltered
     * chains.
     */
    private static final String ORDER_NAME = "name";
    private static final String ORDER_CLOSEST = "closest";
    private static final String FILTER_FAVORITES = "favorites";

    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private TextView mEmptyTextView;
    private ChallengesAdapter mAdapter;
    private List<Challenge> mChallengesToShow;
    private List<ChallengeChain> mChallengeChains;
    private String mMode;
    /**
     * This tab's index in the parent pager, reported on favorite changes. It is -1 if the argument
     * is absent.
     */
    private int mPosition;
    /**
     * Set only after a successful load. A failed request leaves it false, so the next
     * loadDataIfNeeded retries.
     */
    private boolean mDataValid;
    private static final String LEVELS_KEYWORD = "levels";

    public ChallengesListFragment() {
        // Required empty public constructor
    }

    public static ChallengesListFragment newInstance(String mode, int pos) {
        ChallengesListFragment fragment = new ChallengesListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MODE, mode);
        args.putInt(ARG_POS, pos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Before the view exists, only the flag is reset. Otherwise the list is emptied and the
     * adapter notified, so the tab shows empty until it reloads.
     */
    public void invalidateData() {
        mDataValid = false;
        if (mChallengesToShow != null && mAdapter != null) {
            mChallengesToShow.clear();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_challenges_list, container, false);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(
                GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.challenges_recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));

        mEmptyTextView = (TextView) view.findViewById(R.id.challenges_list_empty_text);


        // The list survives view recreation, so the spinner is forced on only at first creation.
        // This call relies on the progress bar, grid and empty text all being found above, since
        // showLoadingIndicator touches all three.
        if (mChallengesToShow == null) {
            mChallengesToShow = new ArrayList<>();
            showLoadingIndicator(true);
        }
        // Arguments are read only once. Mode defaults to all, and position defaults to -1.
        if (getArguments() != null && mMode == null) {
            mMode = getArguments().getString(ARG_MODE, MODE_ALL);
            mPosition = getArguments().getInt(ARG_POS, -1);
        }

        // Only the favorites tab gets custom empty text. The other tabs keep whatever the layout
        // defines.
        boolean isFavorites = MODE_FAVORITES.equals(mMode);
        if (isFavorites) {
            mEmptyTextView.setText(R.string.goplay_challenges_empty_favorites);
            mEmptyTextView.setTypeface(GoPlay.getInstance().theme.font.regular);
            mEmptyTextView.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        }
        mAdapter = new ChallengesAdapter(getContext(), mChallengesToShow, isFavorites, ChallengesListFragment.this);

        // notifyDataSetChanged triggers onChanged, which shows the empty text exactly when the
        // adapter has zero items. The other overrides only call the base class.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mRecyclerView.getAdapter().getItemCount() == 0) {
                    mEmptyTextView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
            }
        });

        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, whatever mDataValid says.
        loadChallenges();
    }

    public void loadDataIfNeeded() {
        if (!mDataValid) {
            loadChallenges();
        }
    }

    /**
     * An unrecognised mode sends no request, and the spinner stays visible.
     */
    private void loadChallenges() {
        showLoadingIndicator(true);
        // Mode all: no filter, ordered by name. Favorites: favorites filter, closest first.
        // Ongoing: no filter, closest first.
        if (MODE_ALL.equals(mMode)) {
            mGoLoyalCore.getWebApi().getChallengeChains(null, ORDER_NAME, new ResponseCallback<ChallengeChainsResponse>() {
                @Override
                public void onSuccess(ChallengeChainsResponse response) {
                    parseChallengeChains(response.getChallengeChains());
                    showLoadingIndicator(false);
                    mDataValid = true;
                }

                @Override
                public void onError(int code, String message) {
                    // On error, the spinner is not hidden and the data stays invalid.
                    mErrorHandler.handle(code, message);
                }
            });
        } else if (MODE_FAVORITES.equals(mMode)) {
            mGoLoyalCore.getWebApi().getChallengeChains(FILTER_FAVORITES, ORDER_CLOSEST, new ResponseCallback<ChallengeChainsResponse>() {
                @Override
                public void onSuccess(ChallengeChainsResponse response) {
                    parseChallengeChains(response.getChallengeChains());
                    showLoadingIndicator(false);
                    mDataValid = true;
                }

                @Override
                public void onError(int code, String message) {
                    mErrorHandler.handle(code, message);
                }
            });
        } else if (MODE_ONGOING.equals(mMode)) {
            mGoLoyalCore.getWebApi().getChallengeChains(null, ORDER_CLOSEST, new ResponseCallback<ChallengeChainsResponse>() {
                @Override
                public void onSuccess(ChallengeChainsResponse response) {
                    parseChallengeChains(response.getChallengeChains());
                    showLoadingIndicator(false);
                    mDataValid = true;
                }

                @Override
                public void onError(int code, String message) {
                    mErrorHandler.handle(code, message);
                }
            });
        }

    }

    /**
     * Chain rewards are pushed onto the challenges before populateGridView, which reads each
     * current challenge's chain rewards.
     */
    private void parseChallengeChains(List<ChallengeChain> challengeChains) {
        mChallengeChains = challengeChains;

        for(ChallengeChain chain : mChallengeChains){
            chain.setChainRewardsOnChallenges();
        }

        populateGridView();
    }

    private void populateGridView() {
        // The list is cleared in place because the adapter holds this same list instance.
        mChallengesToShow.clear();
        for(ChallengeChain chain : mChallengeChains) {
            Challenge cc = chain.getCurrentChallenge();


            // skip completed challenges that have no chain rewards
            if (cc.isCompleted() && cc.getChainRewards().size() == 0) {
                continue;
            }
            mChallengesToShow.add(cc);
        }

        // This runs before the caller hides the spinner, so the observer has already set the empty
        // text's visibility.
        mAdapter.notifyDataSetChanged();
    }

    private void showLoadingIndicator(boolean show) {
        // Skipped when the view has not been created yet.
        if (mRecyclerView == null || mProgressBar == null) {
            return;
        }
        if (show) {
            mEmptyTextView.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the grid's layout space while loading.
            mRecyclerView.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(Challenge challenge) {
        // Clicks are dropped when the parent does not implement the listener.
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ChallengesAdapter.OnItemClickListener) {
            ((ChallengesAdapter.OnItemClickListener) parentFragment).onItemClick(challenge);
        }
    }

    @Override
    public void onFavoriteChange(int pos) {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof ChallengesAdapter.OnItemClickListener) {
            ((ChallengesAdapter.OnItemClickListener) parentFragment).onFavoriteChange(mPosition);
        }

    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }

}
