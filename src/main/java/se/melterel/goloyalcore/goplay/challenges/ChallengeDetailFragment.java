/*
 * Shows one challenge in detail: its image, step progress, purchases still needed, description and
 * reward text. When the challenge carries chain rewards, it also shows a count of them next to a
 * button that opens the rewards list. The fragment can be built from a full Challenge, which is
 * shown at once, or from an id only; then loadContent fetches the challenge's chain and picks the
 * challenge out of it. populateViews needs mChallenge set and is reached only on those two paths.
 * The favourite heart changes as soon as it is tapped, then takes the value the server returns, or
 * flips back on error.
 */
package se.melterel.goloyalcore.goplay.challenges;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.components.ChallengeProgressBar;
import se.melterel.goloyalcore.goplay.components.CountCircle;
import se.melterel.goloyalcore.goplay.components.FavoriteButton;
import se.melterel.goloyalcore.goplay.components.RoundedButton;
import se.melterel.goloyalcore.goplay.vouchers.RewardsFragment;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.ChallengeChain;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

public class ChallengeDetailFragment extends BaseFragment {
    private static final String TAG = ChallengeDetailFragment.class.getSimpleName();
    /**
     * Argument keys; a fragment made by either factory carries just one of them.
     */
    private static final String ARG_CHALLENGE = "arg_challenge";
    private static final String ARG_CHALLENGE_ID = "arg_challenge_id";
    private Challenge mChallenge;
    private ImageView mImageView;
    private ChallengeProgressBar mProgress;
    private ProgressBar mProgressBar;
    private TextView mStatus;
    private TextView mText;
    private FavoriteButton mFavButton;
    private LinearLayout mBottomContainer;
    private CountCircle mCountCircle;
    private TextView mBonusText;
    /**
     * -1 means no id was given. It is also the value read when the fragment was built from a
     * Challenge object, until onCreateView replaces it with that challenge's id.
     */
    private int mChallengeId;
    private ScrollView mScrollView;

    public ChallengeDetailFragment() {
    }

    public static ChallengeDetailFragment newInstance(Challenge challenge) {
        ChallengeDetailFragment fragment = new ChallengeDetailFragment();
        Bundle bundle = new Bundle();
        // The arguments Bundle is restored by Android when it recreates the fragment, so the
        // challenge survives such a recreation.
        bundle.putSerializable(ARG_CHALLENGE, challenge);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ChallengeDetailFragment newInstance(int id) {
        ChallengeDetailFragment fragment = new ChallengeDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_CHALLENGE_ID, id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mChallenge = (Challenge) getArguments().getSerializable(ARG_CHALLENGE);
            // The default -1 covers the Challenge factory, which stores no id.
            mChallengeId = getArguments().getInt(ARG_CHALLENGE_ID, -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_challenge_details, container, false);

        mImageView = (ImageView) view.findViewById(R.id.goplay_challenge_details_image);
        mProgress = (ChallengeProgressBar) view.findViewById(R.id.goplay_challenge_details_progress);
        mStatus = (TextView) view.findViewById(R.id.goplay_challenge_details_status);
        mText = (TextView) view.findViewById(R.id.goplay_challenge_details_text);
        mFavButton = (FavoriteButton) view.findViewById(R.id.goplay_challenge_details_favorite_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.goplay_challenge_details_progress_bar);
        mScrollView = (ScrollView) view.findViewById(R.id.goplay_challenge_details_scroll_view);

        mProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);
        mProgress.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.goPlayGrey));
        mProgress.setProgressColor(GoPlay.getInstance().theme.color_2.primary);
        mStatus.setTypeface(GoPlay.getInstance().theme.font.regular);
        mText.setTypeface(GoPlay.getInstance().theme.font.regular);

        // With favourites turned off in the GoPlay config, the heart is hidden and gets no click
        // handler.
        if (GoPlay.getInstance().getConfig().isFavoritesEnabled()) {
            mFavButton.setColor(GoPlay.getInstance().theme.color_2.primary);
            mFavButton.setVisibility(View.VISIBLE);
            mFavButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabling blocks a second tap while the request is pending. Toggling before
                    // the call makes the heart answer the tap at once.
                    mFavButton.setEnabled(false);
                    mFavButton.toggleChecked();
                    mGoLoyalCore.getWebApi().toggleFavoriteChallenge(mChallenge.getId(), new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean favorite) {
                            // The server's value wins over the local toggle and is also written to
                            // the model.
                            mFavButton.setChecked(favorite);
                            mChallenge.setFavorite(favorite);
                            mFavButton.setEnabled(true);
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            mErrorHandler.handle(errorCode, errorMessage);
                            mFavButton.setEnabled(true);
                            // Toggling again undoes the local flip: a heart that went from
                            // unchecked to checked on the tap is unchecked again.
                            mFavButton.toggleChecked();
                        }
                    });
                }
            });
        } else {
            mFavButton.setVisibility(View.GONE);
        }

        mBottomContainer = (LinearLayout) view.findViewById(R.id.goplay_challenge_details_bottom_container);
        View CCdivider = view.findViewById(R.id.goplay_challenge_details_divider);
        mCountCircle = (CountCircle) view.findViewById(R.id.goplay_challenge_details_count);
        RoundedButton bonusButton = (RoundedButton) view.findViewById(R.id.goplay_challenge_details_bonus_button);
        mBonusText = (TextView) view.findViewById(R.id.goplay_challenge_details_bonus_text);

        mCountCircle.setBackgroundColor(GoPlay.getInstance().theme.color_2.secondary);
        mCountCircle.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        mCountCircle.setTypeFace(GoPlay.getInstance().theme.font.regular);
        CCdivider.setBackgroundColor(GoPlay.getInstance().theme.color_2.secondary);
        bonusButton.setTypeface(GoPlay.getInstance().theme.font.bold);
        mBonusText.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        mBonusText.setTypeface(GoPlay.getInstance().theme.font.regular);

        bonusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bonus button swaps this screen for a fresh RewardsFragment.
                replaceFragment(RewardsFragment.newInstance());
            }
        });

        // A passed Challenge takes precedence over an id, and its id is copied so mChallengeId
        // names the shown challenge. With neither, mChallengeId stays -1, nothing is loaded and
        // the inflated layout is left as it is.
        if (mChallenge != null) {
            populateViews();
            mChallengeId = mChallenge.getId();
        } else {
            if (mChallengeId != -1) {
                loadContent();
            }
        }

        return view;
    }

    /**
     * Switches between the spinner and the scrolling content, showing only one of them.
     */
    private void showLoadingIndicator(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    private void loadContent() {
        showLoadingIndicator(true);
        // The API is asked for the whole challenge chain that contains this id, not for the
        // challenge alone.
        GoLoyalCore.getInstance().getWebApi().getChallengeChainForChallengeId(mChallengeId, new ResponseCallback<ChallengeChain>() {
            @Override
            public void onSuccess(ChallengeChain challengeChain) {
                showLoadingIndicator(false);
                if (challengeChain != null) {
                    // Called on the chain before the lookup below, so the challenge picked from it
                    // reaches populateViews only after this has run.
                    challengeChain.setChainRewardsOnChallenges();
                    mChallenge = challengeChain.getChallengeById(mChallengeId);
                    if (mChallenge != null) {
                        populateViews();
                    } else {
                        mErrorHandler.handle(getString(R.string.goplay_error_default));
                    }
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                showLoadingIndicator(false);
                mErrorHandler.handle(errorCode, errorMessage);
            }
        });
    }

    private void populateViews() {
        // Hides the spinner itself, since onCreateView also calls this directly, with no load in
        // between.
        showLoadingIndicator(false);

        GlideImageLoader.load(getContext(), mChallenge.getImage(), mImageView);
        mProgress.setMax(mChallenge.getStepCount());
        mProgress.setProgress(mChallenge.getCurrentStep());
        mFavButton.setChecked(mChallenge.isFavorite());
        // Remaining purchases are stepCount minus currentStep, shown in bold. For example, 10
        // steps with 7 done gives "<b>3</b>" followed by the remaining-purchases string.
        String status_text = "<b>" + Integer.toString(mChallenge.getStepCount() - mChallenge.getCurrentStep()) + "</b> " + getText(R.string.goplay_challenge_purchases_remaining);
        mStatus.setText(HtmlText.fromHtml(status_text));
        mText.setText(HtmlText.fromHtml(mChallenge.getDescription()));
        mBonusText.setText(HtmlText.fromHtml(mChallenge.getRewardText()));
        // The bottom container shows only when there is at least one chain reward; a null or empty
        // list hides it. Three rewards put "3" in the count circle.
        if (mChallenge.getChainRewards() != null) {
            int size = mChallenge.getChainRewards().size();
            if (size > 0) {
                mBottomContainer.setVisibility(View.VISIBLE);
                mCountCircle.setText(Integer.toString(size));
            } else {
                mBottomContainer.setVisibility(View.GONE);
            }
        } else {
            mBottomContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackButton(true);
        setTitle(getString(R.string.goplay_challenges_title));
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }
}
