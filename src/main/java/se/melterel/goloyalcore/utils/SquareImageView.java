package se.melterel.goloyalcore.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view whose measured height is always set to its measured width.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int theme){
        super(context, attrs, theme);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This must come first: getMeasuredWidth is only valid once the default measuring has run.
        // For example, a measured width of 300 gives a 300 x 300 result whatever the height spec
        // asked for.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //Send back the same width as height to have a square View
        //The view in itself doesn't have to be square, just the measured dimensions.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
