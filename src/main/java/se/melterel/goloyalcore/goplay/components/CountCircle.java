package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import se.melterel.goloyalcore.R;

/**
 * Count badge whose background and text styling can come from XML attributes or from the setters
 * below.
 */
public class CountCircle extends FrameLayout {
    private final static String TAG = "CountCircle";

    public CountCircle(@NonNull Context context) {
        this(context, null);
    }

    public CountCircle(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountCircle(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.goplay_component_count_circle, this);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CountCircle);

        int backgroundColor = a.getColor(R.styleable.CountCircle_circleBackgroundColor, Color.WHITE);
        int textColor = a.getColor(R.styleable.CountCircle_circleTextColor, Color.WHITE);
        // getDimensionPixelSize already returns pixels, which is why setTextSize uses
        // COMPLEX_UNIT_PX.
        float textSize = a.getDimensionPixelSize(R.styleable.CountCircle_circleTextSize, 0);

        // Every attribute must be read before recycle; the TypedArray cannot be used after it.
        a.recycle();

        // White doubles as the "not set" marker. An explicit white attribute is ignored and the
        // inflated layout colour stays. A text size of 0 is handled the same way.
        if (backgroundColor != Color.WHITE) {
            setBackgroundColor(backgroundColor);
        }
        if (textColor != Color.WHITE) {
            setTextColor(textColor);
        }
        if (textSize != 0f) {
            setTextSize(textSize);
        }
    }

    /**
     * Set the background color.
     *
     * @param color the color
     */
    @Override
    public void setBackgroundColor(int color) {
        ((ImageView) findViewById(R.id.count_circle_background)).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Set the text color.
     *
     * @param color the color
     */
    public void setTextColor(int color) {
        ((TextView) findViewById(R.id.count_circle_text)).setTextColor(color);
    }

    /**
     * Set the text size in pixels.
     *
     * @param textSize the text size
     */
    public void setTextSize(float textSize) {
        ((TextView) findViewById(R.id.count_circle_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Set the typeface to use on the text.
     *
     * @param typeface the typeface to use
     */
    public void setTypeFace(Typeface typeface) {
        ((TextView) findViewById(R.id.count_circle_text)).setTypeface(typeface);
    }

    /**
     * Set the text to show in the count circle.
     *
     * @param text the text
     */
    public void setText(String text) {
        // Set the text in the center
        ((TextView) findViewById(R.id.count_circle_text)).setText(text);
    }

    /**
     * Set the count, this value will become the text of the count circle.
     *
     * @param count the count
     */
    public void setCount(int count) {
        this.setText(Integer.toString(count));
    }
}
