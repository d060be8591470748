/*
 * Shows one challenge's progress as a dotted ProgressCircle arc with the remaining step count,
 * title and text laid over it. The constructor styles every part from the GoPlay theme, so the
 * GoPlay instance and its theme must be ready before a circle is built. setData then fills in one
 * model and the click listener.
 */
package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.models.ChallengeProgress;

public class ChallengeProgressCircle extends FrameLayout {
    private static final String TAG = "ChallengeProgressCircle";

    private ProgressCircle mProgressArc;
    private LinearLayout mContainer;
    private TextView mNumber;
    private TextView mText;
    private TextView mTitle;

    public ChallengeProgressCircle(@NonNull Context context) {
        this(context, null);
    }

    public ChallengeProgressCircle(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChallengeProgressCircle(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.goplay_component_challenge_progress_circle, this);

        mContainer = (LinearLayout) findViewById(R.id.challenge_progress_text_container);
        mNumber = (TextView) findViewById(R.id.challenge_progress_number);
        mTitle = (TextView) findViewById(R.id.challenge_progress_title);
        mText = (TextView) findViewById(R.id.challenge_progress_text);

        mNumber.setTypeface(GoPlay.getInstance().theme.font.bold);
        mTitle.setTypeface(GoPlay.getInstance().theme.font.bold);
        mText.setTypeface(GoPlay.getInstance().theme.font.regular);

        int primaryColor = GoPlay.getInstance().theme.color_2.primary;
        mNumber.setTextColor(primaryColor);
        mTitle.setTextColor(primaryColor);
        mText.setTextColor(primaryColor);

        // Setup ProgressArc view
        mProgressArc = (ProgressCircle) findViewById(R.id.challenge_progress_circle);
        // Lit dots use the theme's primary color and unlit dots white, replacing the arc's own
        // default colors.
        mProgressArc.setProgressColor(GoPlay.getInstance().theme.color_2.primary);
        mProgressArc.setDotColor(ContextCompat.getColor(context, R.color.goPlayWhite));
    }

    /**
     * Sets the values in this View.
     *
     * @param model The Challenge Progress model
     */
    public void setData(ChallengeProgress model, View.OnClickListener onClickListener) {
        // The large number shows the steps remaining, not the steps done.
        String counterText = Integer.toString(model.getStepsRemaining());
        mNumber.setText(counterText);
        mTitle.setText(model.getTitle());
        mText.setText(model.getText());

        // Set the progress
        int target = model.getTotalSteps();
        int current = model.getStepsRemaining();
        float stepsDone = (float) (target - current);
        // Example: 10 total steps with 4 remaining gives 6 / 10 = 0.6, so with ProgressCircle's
        // default 25 segments round(15.0) = 15 dots are lit. With 0 total steps the float division
        // gives NaN or infinity instead of throwing.
        float progress = stepsDone / (float) target;

        mProgressArc.setProgress(progress);

        // Only the text container responds to clicks, not the arc around it.
        mContainer.setOnClickListener(onClickListener);
    }
}
