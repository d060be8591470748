package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.melterel.goloyalcore.R;

public class RibbonButton extends LinearLayout {
    private View mRibbonMiddle;
    private View mRibbonLeft;
    private View mRibbonRight;
    private CountCircle mCountCircle;
    private TextView mTextView;

    public RibbonButton(Context context) {
        this(context, null);
    }

    public RibbonButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RibbonButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.goplay_component_ribbon_button, this);
        // Orientation is set after inflating, so the inflated children are stacked vertically.
        setOrientation(VERTICAL);

        mRibbonLeft = findViewById(R.id.ribbon_left);
        mRibbonRight = findViewById(R.id.ribbon_right);
        mRibbonMiddle = findViewById(R.id.ribbon_middle);
        mTextView = (TextView) findViewById(R.id.ribbon_text);
        mCountCircle = (CountCircle) findViewById(R.id.ribbon_count);

        setClickable(true);
        setFocusable(true);
    }

    /**
     * Set the text of the ribbon button.
     *
     * @param text the button text
     */
    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * Set the color of the ribbon button.
     *
     * @param color the color
     */
    public void setColor(int color) {
        // The ribbon ends use 80% of each channel. Example: (200, 100, 50) becomes (160, 80, 40).
        int darker = manipulateColor(color, 0.8f);

        // getCurrent tints only the drawable active for the current state, when the left
        // background is state-based.
        mRibbonLeft.getBackground().getCurrent().setColorFilter(darker, PorterDuff.Mode.SRC_ATOP);
        mRibbonMiddle.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        mRibbonRight.getBackground().setColorFilter(darker, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Set the color of the ribbon button text.
     *
     * @param color the color
     */
    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }

    /**
     * Set the typeface of the ribbon button text.
     *
     * @param font the typeface
     */
    public void setFont(Typeface font) {
        mCountCircle.setTypeFace(font);
        mTextView.setTypeface(font);
    }

    /**
     * Set the background color of the count circle.
     *
     * @param color the color
     */
    public void setCircleColor(int color) {
        mCountCircle.setBackgroundColor(color);
    }

    /**
     * Set the color of the text in the count circle.
     *
     * @param color the color
     */
    public void setCircleTextColor(int color) {
        mCountCircle.setTextColor(color);
    }

    /**
     * Set the count of the count circle.
     *
     * @param count the count
     */
    public void setCircleCount(int count) {
        this.setCircleCount(count, false);
    }

    /**
     * Set the count of the count circle; a non-zero count fades in, zero hides the circle.
     *
     * @param count   the count
     * @param animate currently unused
     */
    public void setCircleCount(int count, boolean animate) {
        if (count == 0) {
            mCountCircle.setVisibility(GONE);
        } else {
            // Every non-zero count replays the 500 ms fade, even when the circle is already
            // visible with the same number.
            mCountCircle.setText(Integer.toString(count));

            // Fade in
            AlphaAnimation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(500L);
            mCountCircle.startAnimation(animation);

            // Finally set as visible
            mCountCircle.setVisibility(VISIBLE);
        }
    }

    /**
     * Manipulate a color by a factor
     *
     * @param color  the base color
     * @param amount the number to multiply the colors by
     * @return a darker color (amount < 1) or a lighter color (amount > 1)
     */
    private int manipulateColor(int color, float amount) {
        // Alpha is kept unchanged. Channels are capped at 255 so that factors above 1 cannot
        // overflow a byte.
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * amount);
        int g = Math.round(Color.green(color) * amount);
        int b = Math.round(Color.blue(color) * amount);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }
}
