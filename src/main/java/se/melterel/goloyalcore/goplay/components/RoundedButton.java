/*
 * A custom button made of a text label and an optional icon over a rounded background. The three
 * constructors chain into the last one, which inflates the layout into this frame, reads the
 * custom attributes and picks a filled or outlined drawable. Later calls change only the child
 * views or tint the chosen background, so they rely on the constructor having run first.
 */
package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import se.melterel.goloyalcore.R;

public class RoundedButton extends FrameLayout{

    private TextView mTextView;
    private ImageView mIcon;
    public RoundedButton(Context context) {
        this(context, null);
    }

    public RoundedButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.goplay_component_rounded_button, this);
        mTextView = (TextView) findViewById(R.id.rounded_button_textview);
        mIcon = (ImageView) findViewById(R.id.rounded_button_icon);

        // The TypedArray must be recycled once read. The values are applied only after that,
        // because each local already holds its copy.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.RoundedButton);
        boolean fill = attributes.getBoolean(R.styleable.RoundedButton_fill, false);
        int icon = attributes.getResourceId(R.styleable.RoundedButton_icon, 0);
        String text = attributes.getString(R.styleable.RoundedButton_text);
        // The dimension already comes converted to whole pixels, so it is applied with the pixel
        // unit. A value of 0 means the attribute is absent, and the layout's own text size is left
        // as it is.
        float textSize = attributes.getDimensionPixelSize(R.styleable.RoundedButton_textSize, 0);
        attributes.recycle();

        if (textSize != 0) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        // With fill set to false or left unset, the outline drawable is used.
        if (fill) {
            setBackground(ContextCompat.getDrawable(context, R.drawable.goplay_rounded_button_background));
        } else {
            setBackground(ContextCompat.getDrawable(context, R.drawable.goplay_rounded_button_outline));
        }

        // The icon view is only made visible here when a resource id is given. Otherwise its
        // visibility stays as the layout defines it.
        if (icon != 0) {
            mIcon.setImageDrawable(ContextCompat.getDrawable(context, icon));
            mIcon.setVisibility(VISIBLE);
        }

        if (text != null) {
            mTextView.setText(text);
        }

        // The frame itself takes focus and clicks, so listeners are set on the RoundedButton
        // rather than on its children.
        setFocusable(true);
        setClickable(true);
    }

    public void showIcon(boolean show) {
        if (show){
            mIcon.setVisibility(VISIBLE);
        } else {
            mIcon.setVisibility(GONE);
        }
    }

    /**
     * Rather than replacing the background, this multiplies the color into the drawable the
     * constructor set, so the rounded shape is kept.
     */
    @Override
    public void setBackgroundColor(int color) {
        //noinspection ConstantConditions
        getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setTypeface(Typeface typeface) {
        mTextView.setTypeface(typeface);
    }

    public void setTextColor(int color) {
        mTextView.setTextColor(color);
    }
}
