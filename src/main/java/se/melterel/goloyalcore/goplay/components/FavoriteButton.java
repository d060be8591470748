/*
 * A heart-shaped favorite toggle that can also show a spinner while a change is pending. The
 * checked state switches between filled and unfilled heart drawables, each tinted with the stored
 * color. showLoadingIndicator swaps the icon for the progress bar. Clicks always reach this view's
 * own onClick, which forwards them to the caller's listener only when not loading and when the
 * enabled flag is set.
 */
package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import se.melterel.goloyalcore.R;

public class FavoriteButton extends FrameLayout implements View.OnClickListener {
    private ImageView mIcon;
    private ProgressBar mProgressBar;

    private View.OnClickListener mClickListener;
    /**
     * True while the spinner is shown; onClick drops clicks in that state.
     */
    private boolean mProgressState;
    private boolean mChecked;
    /**
     * Set only by the setEnabled override and read only by onClick.
     */
    private boolean mEnabled;
    /**
     * Tint for the icon and spinner; it is 0 until setColor is called, and setChecked reuses it
     * for each new icon.
     */
    private int mColor;
    private Context mContext;

    public FavoriteButton(Context context) {
        this(context, null);
    }

    public FavoriteButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavoriteButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.goplay_component_favorite_button, this);

        mContext = context;

        // Icon
        mIcon = (ImageView) findViewById(R.id.component_favorite_button_icon);

        // Progress bar
        mProgressBar = (ProgressBar) findViewById(R.id.component_favorite_button_progress);
        mProgressBar.setVisibility(View.GONE);

        mEnabled = true;

        setFocusable(true);
        setClickable(true);
    }

    /**
     * Toggles the checked state of the FavoriteButton.
     */
    public void toggleChecked() {
        this.setChecked(!this.isChecked());
    }

    /**
     * Sets the color of the Favorite button (includes all states, checked and unchecked and also
     * the loading animation).
     *
     * @param color the color in int format (ContextCompat.getColor)
     */
    public void setColor(int color) {
        this.mColor = color;
        Drawable icon = mIcon.getDrawable();
        Drawable animation = mProgressBar.getIndeterminateDrawable();

        // Needs the icon to already have a drawable. setChecked later replaces that drawable,
        // which is why the color is also kept in mColor.
        icon.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
        animation.setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * To show or hide the loading indicator
     *
     * @param state the state of showing the loading indicator
     */
    public void showLoadingIndicator(boolean state) {
        mProgressState = state;
        if (state) {
            // Show loading indicator
            mProgressBar.setVisibility(View.VISIBLE);
            mIcon.setVisibility(View.GONE);
        } else {
            // Hide loading indicator
            mProgressBar.setVisibility(View.GONE);
            mIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener l) {
        // This view stays registered as its own listener and keeps the caller's listener aside, so
        // every click goes through the checks in onClick. Passing null still registers this view
        // but leaves nothing to forward to.
        super.setOnClickListener(this);
        mClickListener = l;
    }

    public boolean isChecked() {
        return this.mChecked;
    }

    public void setChecked(boolean checked) {
        this.mChecked = checked;

        Drawable icon;
        // A new drawable is loaded on each call, so it must be tinted with mColor again before it
        // is shown.
        if (checked) {
            // Filled heart
            icon = ContextCompat.getDrawable(this.mContext, R.drawable.goplay_ic_heart_filled);

        } else {
            // Unfilled heart
            icon = ContextCompat.getDrawable(this.mContext, R.drawable.goplay_ic_heart_unfilled);

        }

        icon.setColorFilter(this.mColor, PorterDuff.Mode.SRC_ATOP);

        mIcon.setImageDrawable(icon);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The view's own enabled state is not changed, so the view stays clickable and focusable;
        // only forwarding in onClick is blocked.
        this.mEnabled = enabled;
    }

    @Override
    public void onClick(View view) {
        if (mClickListener != null && !mProgressState && mEnabled) {
            mClickListener.onClick(view);
        }
    }
}
