/*
 * Builds the GoPlay start screen: a themed logo, buttons that replace this fragment with the
 * campaigns, rewards and challenges screens, a scan button that asks the hosting activity to start
 * a purchase scan, a rewards badge and a carousel of challenge progress. The campaigns count is
 * fetched once when the view is created, while challenge progress and the rewards count are
 * fetched again on each resume. The onSpendStarted and onSpendComplete pair lets a spend flow skip
 * one resume refresh and run the refresh itself when it finishes.
 */
package se.melterel.goloyalcore.goplay.start;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.GoPlayActivity;
import se.melterel.goloyalcore.goplay.campaigns.CampaignsFragment;
import se.melterel.goloyalcore.goplay.challenges.ChallengeDetailFragment;
import se.melterel.goloyalcore.goplay.challenges.ChallengesFragment;
import se.melterel.goloyalcore.goplay.components.Carousel;
import se.melterel.goloyalcore.goplay.components.CountCircle;
import se.melterel.goloyalcore.goplay.components.RibbonButton;
import se.melterel.goloyalcore.goplay.components.RoundedButton;
import se.melterel.goloyalcore.goplay.vouchers.RewardsFragment;
import se.melterel.goloyalcore.models.ChallengeProgress;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.Constants;

public class StartFragment extends BaseFragment implements Carousel.OnChallengeClickListener {
    /**
     * 5 * 1000 = 5000, passed to the carousel's auto-scroll setter once challenge items arrive.
     */
    private static final int CAROUSEL_INTERVAL = 5 * 1000;
    private static final String TAG = StartFragment.class.getSimpleName();
    private CountCircle mCountCirle;
    private RoundedButton mBonusButton;
    private RoundedButton mScanButton;
    private RoundedButton mBonusStatusButton;
    private RibbonButton mCampaignButton;
    private Carousel mChallengesCarousel;
    private ProgressBar mChallengesProgressBar;
    /**
     * Set by onSpendStarted; the next onResume then skips its refresh and clears the flag, leaving
     * the refresh to onSpendComplete.
     */
    private boolean mWaitForSpend;

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_start, container, false);

        ImageView logo = (ImageView) view.findViewById(R.id.goplay_logo);
        GlideImageLoader.load(getContext(), GoPlay.getInstance().theme.image.logo, logo);
        logo.setColorFilter(GoPlay.getInstance().theme.color_2.logo, PorterDuff.Mode.SRC_ATOP);

        mCampaignButton = (RibbonButton) view.findViewById(R.id.goplay_campaign_button);
        mCampaignButton.setText(getString(R.string.goplay_start_campaign_button));
        mCampaignButton.setFont(GoPlay.getInstance().theme.font.regular);
        mCampaignButton.setColor(GoPlay.getInstance().theme.color_2.primary);
        mCampaignButton.setTextColor(ContextCompat.getColor(getContext(), R.color.goPlayWhite));
        mCampaignButton.setCircleColor(ContextCompat.getColor(getContext(), R.color.goPlayWhite));
        mCampaignButton.setCircleTextColor(GoPlay.getInstance().theme.color_2.primary);
        mCampaignButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(CampaignsFragment.newInstance());
            }
        });

        mBonusButton = (RoundedButton) view.findViewById(R.id.goplay_start_my_bonuses_button);
        mBonusStatusButton = (RoundedButton) view.findViewById(R.id.goplay_start_bonus_status_button);
        mScanButton = (RoundedButton) view.findViewById(R.id.goplay_start_scan_button);

        mBonusButton.setTypeface(GoPlay.getInstance().theme.font.bold);
        mBonusStatusButton.setTypeface(GoPlay.getInstance().theme.font.bold);
        mScanButton.setTypeface(GoPlay.getInstance().theme.font.bold);

        mScanButton.setTextColor(GoPlay.getInstance().theme.color_2.primary);

        mBonusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(RewardsFragment.newInstance());
            }
        });

        mBonusStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(ChallengesFragment.newInstance());
            }
        });

        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan only starts when the host is a GoPlayActivity; under any other host the
                // click does nothing.
                if (getActivity() != null && getActivity() instanceof GoPlayActivity) {
                    ((GoPlayActivity) getActivity()).startQrScanPurchase();
                }
            }
        });

        mCountCirle = (CountCircle) view.findViewById(R.id.goplay_start_my_bonuses_count);
        mCountCirle.setBackgroundColor(GoPlay.getInstance().theme.color_2.secondary);
        mCountCirle.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        mCountCirle.setTypeFace(GoPlay.getInstance().theme.font.regular);

        mChallengesCarousel = (Carousel) view.findViewById(R.id.goplay_start_carousel);
        mChallengesCarousel.setOnChallengeClickListener(this);

        mChallengesProgressBar = (ProgressBar) view.findViewById(R.id.goplay_start_carousel_progress);
        mChallengesProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary,
                PorterDuff.Mode.SRC_ATOP);

        // Fetched here rather than in onResume, so the campaign badge is requested once per
        // created view.
        getCampaignsCount();
        return view;
    }

    public void onSpendStarted() {
        mWaitForSpend = true;
    }

    public void onSpendComplete() {
        mWaitForSpend = false;
        getChallengeProgress();
        getRewardsCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a spend is pending, this resume skips the network refresh and clears the flag, so
        // the following resume refreshes again as usual.
        if (!mWaitForSpend) {
            getChallengeProgress();
            getRewardsCount();
        } else {
            mWaitForSpend = false;
        }

        showBackButton(false);
        setTitle(null);
    }

    private void getChallengeProgress() {
        // The carousel is INVISIBLE rather than GONE, so it keeps its layout space while the
        // spinner shows.
        mChallengesProgressBar.setVisibility(View.VISIBLE);
        mChallengesCarousel.setVisibility(View.INVISIBLE);
        mGoLoyalCore.getWebApi().getChallengesProgress(new ResponseCallback<List<ChallengeProgress>>() {
            @Override
            public void onSuccess(List<ChallengeProgress> challengeProgresses) {
                // The spinner is swapped for the carousel only on success; on error both stay as
                // set above and the error goes to the error handler.
                mChallengesCarousel.setItems(challengeProgresses);
                mChallengesProgressBar.setVisibility(View.GONE);
                mChallengesCarousel.setVisibility(View.VISIBLE);
                mChallengesCarousel.setAutoScrollTime(CAROUSEL_INTERVAL);
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                mErrorHandler.handle(statusCode, errorMessage);
            }
        });
    }

    private void getRewardsCount() {
        GoLoyalCore.getInstance().getWebApi().getRewardsCount(new ResponseCallback<Integer>() {

            @Override
            public void onSuccess(Integer rewardsCount) {
                // A count above zero is shown as text, for example 3 becomes "3"; zero or less
                // hides the badge while keeping its space.
                if (rewardsCount > 0) {
                    mCountCirle.setText(Integer.toString(rewardsCount));
                    // The 500 ms fade-in only runs when the badge is not already visible, so a
                    // refresh with a count still above zero just updates the text.
                    if (mCountCirle.getVisibility() != View.VISIBLE) {
                        AlphaAnimation inAnim = new AlphaAnimation(0.0f, 1.0f);
                        inAnim.setDuration(500);
                        mCountCirle.startAnimation(inAnim);
                        mCountCirle.setVisibility(View.VISIBLE);
                    }

                } else {
                    mCountCirle.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                // Only an unauthorized status is passed to the error handler; any other failure
                // leaves the badge as it was.
                if (statusCode == Constants.ERR_UNAUTHORIZED) {
                    mErrorHandler.handle(statusCode, errorMessage);
                }
            }
        });
    }

    /**
     * Fetch the campaigns count and, if above zero, show it as a small circular badge on the campaigns button.
     */
    private void getCampaignsCount() {
        // A count of zero leaves the campaign button's circle untouched, and as with the rewards
        // count only an unauthorized error reaches the error handler.
        GoLoyalCore.getInstance().getWebApi().getCampaignsCount(new ResponseCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                if (result > 0) {
                    mCampaignButton.setCircleCount(result, true);
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage) {
                if (statusCode == Constants.ERR_UNAUTHORIZED) {
                    mErrorHandler.handle(statusCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onChallengeClick(int challengeId) {
        // The clicked challenge's id is passed to the detail screen that replaces this fragment.
        replaceFragment(ChallengeDetailFragment.newInstance(challengeId));
    }


    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }
}
