/*
 * Shows one challenge in detail: its name, description, coloured image card, step progress and a
 * badge counting its reward groups. newInstance packs the challenge and a drawable resource id
 * into the arguments, onCreate unpacks them, and onCreateView builds the view from the stored
 * challenge, so the fragment must be made through newInstance before its view is created. Tapping
 * the reward area replaces this fragment with a RewardsFragment for the same challenge. All
 * instances share one static FragmentProperties object.
 */
package se.melterel.goloyalcore.challenges;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.utils.CircleTextView;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class ChallengesDetailFragment extends BaseFragment {

    private static final String TAG = ChallengesDetailFragment.class.getSimpleName();
    private static final String ARG_CHALLENGE = "ARG_CHALLENGE";
    private static final String ARG_BACKGROUND_DRAWABLE = "ARG_BACKGROUND_DRAWABLE";
    /**
     * Static, so one value is shared by every instance; setFragmentProperties replaces it for all
     * of them, including fragments already created.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);
    private Challenge mChallenge;
    private Drawable backgroundImage;

    /**
     * backgroundImage is a drawable resource id; zero or below is ignored in onCreate, leaving no
     * background unless setBackgroundImage supplies one.
     */
    public static ChallengesDetailFragment newInstance(Challenge challenge, int backgroundImage) {
        ChallengesDetailFragment fragment = new ChallengesDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHALLENGE, challenge);
        args.putInt(ARG_BACKGROUND_DRAWABLE, backgroundImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mChallenge = (Challenge) getArguments().getSerializable(ARG_CHALLENGE);
            // A missing key yields -1, which fails the check below, so the drawable stays as it
            // was; a positive id overwrites any drawable set through setBackgroundImage before
            // onCreate ran.
            int imageResource = getArguments().getInt(ARG_BACKGROUND_DRAWABLE, -1);
            if (imageResource > 0) {
                backgroundImage = ContextCompat.getDrawable(getContext(), imageResource);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_challenges_detail, container, false);
        // Needs mChallenge from onCreate, as it is read here without a null check. The chain
        // rewards are a list of groups, each group holding the vouchers given together at one
        // step.
        List<List<Voucher>> groupedRewards = mChallenge.getChainRewards();

        // Set the background image.
        ImageView circleImage = (ImageView) view.findViewById(R.id.challenges_detail_background_image);
        circleImage.setImageDrawable(getBackgroundImage());

        // Set the title and the infobox text.
        TextView header = (TextView) view.findViewById(R.id.rewards_title);
        header.setText(mChallenge.getName());

        TextView infoText = (TextView) view.findViewById(R.id.rewards_info);
        infoText.setText(mChallenge.getDescription());


        CardView colorLayout = (CardView) view.findViewById(R.id.image_holder);
        if (mChallenge.getColor() != null) {
            // Color.parseColor throws IllegalArgumentException for text it cannot parse; a null
            // colour keeps the layout's own card colour.
            colorLayout.setCardBackgroundColor(Color.parseColor(mChallenge.getColor()));
        }

        ImageView image = (ImageView) view.findViewById(R.id.rewards_thumb);
        String imageUrl = mChallenge.getImage();
        if (imageUrl != null) {
            GlideImageLoader.load(getContext(), imageUrl, image);
            // The view's background is removed once a URL is known, so only the loaded image
            // shows.
            image.setBackground(null);
        } else {
            colorLayout.setVisibility(View.GONE); // Hide this when no image url exists.
        }

        TextView progress = (TextView) view.findViewById(R.id.rewards_progress_text);
        int steps = mChallenge.getStepCount();
        int step = mChallenge.getCurrentStep();
        // For example, step 2 of 5 shows the step label, two spaces, then 2/5.
        progress.setText(getString(R.string.challenge_step_text) + "  " + step + "/" + steps);

        ProgressBar percentageBar = (ProgressBar) view.findViewById(R.id.rewards_progress_bar);
        percentageBar.setProgress(step);
        percentageBar.setMax(steps);

        LinearLayout iconHolder = (LinearLayout) view.findViewById(R.id.home_level_layout);
        // The reward area is shown only when at least one reward group exists; a null list and an
        // empty list both hide it.
        if (groupedRewards != null && groupedRewards.size() > 0) {
            iconHolder.setVisibility(View.VISIBLE);
        } else {
            iconHolder.setVisibility(View.GONE);
        }

        CircleTextView rewardsBadge = (CircleTextView) view.findViewById(R.id.rewards_badge);
        if (groupedRewards != null && groupedRewards.size() > 0) {
            // The badge counts groups, not vouchers: a group of 1 and a group of 3 vouchers show
            // 2.
            rewardsBadge.setText(String.valueOf(groupedRewards.size()));
            rewardsBadge.setSolidColor(Color.parseColor("#db3f30"));
            rewardsBadge.setVisibility(View.VISIBLE);
        } else {
            rewardsBadge.setVisibility(View.GONE);
        }

        // The listener is attached even when the area is hidden, but a GONE view gets no taps, so
        // it only fires when rewards exist.
        iconHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(RewardsFragment.newInstance(mChallenge));
            }
        });


        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so the title is restored whenever this screen becomes visible
        // again.
        getActivity().setTitle(getString(R.string.title_activity_challenge));
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(FragmentProperties fragProps) {
        mFragProps = fragProps;
    }

    /**
     * Only read in onCreateView, so a drawable set after the view is built does not appear until
     * the view is created again.
     */
    public void setBackgroundImage(Drawable backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public Drawable getBackgroundImage() {
        return backgroundImage;
    }
}
