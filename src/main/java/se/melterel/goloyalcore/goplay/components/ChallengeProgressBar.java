/*
 * Colors the layers of the bar's progress drawable, not the view background: setBackgroundColor
 * tints layer 0, and setProgressColor tints layers 1 and 2 with the same color.
 */
package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class ChallengeProgressBar extends ProgressBar {


    public ChallengeProgressBar(Context context) {
        super(context);
    }

    public ChallengeProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChallengeProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The view's own background is left unchanged; layer 0 is tinted with SRC_ATOP, which keeps
     * the layer's shape and alpha.
     */
    @Override
    public void setBackgroundColor(int color) {
        Drawable background = getProgressDrawable();
        ((LayerDrawable) background).getDrawable(0).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Expects the progress drawable to be a LayerDrawable with at least three layers; any other
     * drawable type fails the cast.
     */
    public void setProgressColor(int color) {
        Drawable background = getProgressDrawable();
        Drawable progress = ((LayerDrawable) background).getDrawable(1);
        Drawable progress2 = ((LayerDrawable) background).getDrawable(2);
        progress.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        progress2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }
}
