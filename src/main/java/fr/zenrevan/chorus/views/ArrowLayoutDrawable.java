/*
 * Paints a solid box in one colour and, when enabled, a triangle centred under it that points
 * down, for use as a view background. The Builder gathers sizes, colour and a required padding.
 * onBoundsChange then splits the bounds height into box height plus arrow height, and draw uses
 * those figures to fill the box and trace the triangle. getPadding adds the arrow height to the
 * bottom padding so content stays above the triangle.
 */
package fr.zenrevan.chorus.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import fr.zenrevan.chorus.data.SharedPreferencesStorage;

public class ArrowLayoutDrawable extends Drawable {
	private static final String TAG = ArrowLayoutDrawable.class
			.getSimpleName();

	private Rect mBoxPadding = new Rect();
	private int mArrowWidth;
	private int mArrowHeight;
	/**
	 * Set only by onBoundsChange, so both stay 0 until the drawable is given bounds.
	 */
	private int mBoxWidth;
	private int mBoxHeight;
	private RectF mBoxRect;

	private int mArrowColor;
	private boolean mDrawArrow;

	private Path mArrow;
	private Paint mPaint;

	public ArrowLayoutDrawable(Builder builder) {

		this.mBoxPadding = builder.mBoxPadding;
		this.mArrowWidth = builder.mArrowWidth;
		this.mArrowHeight = builder.mArrowHeight;
		this.mArrowColor = builder.mArrowColor;
		this.mDrawArrow = builder.mDrawArrow;
	}

	/**
	 * Traces a triangle whose top edge lies on the box's bottom line, with its apex mArrowHeight
	 * below. With box width 200 and the default 35x20 arrow, it starts at x=83, runs to 118, goes
	 * down to the apex at x=101, back up to x=84, and close joins it to 83, since integer halves
	 * of 35 are 17.
	 */
	private void updatePointerPath() {
		mArrow = new Path();
		mArrow.setFillType(Path.FillType.EVEN_ODD);
		mArrow.moveTo(arrowHorizontalStart(), mBoxHeight);
		mArrow.rLineTo(mArrowWidth, 0);
		mArrow.rLineTo(-mArrowWidth / 2, mArrowHeight);
		mArrow.rLineTo(-mArrowWidth / 2, -mArrowHeight);
		mArrow.close();
	}

	private float arrowHorizontalStart() {
		// Integer division happens before the result becomes a float, so odd widths round toward
		// zero.
		return mBoxWidth / 2 - mArrowWidth / 2;
	}

	@Override
	public void draw(Canvas canvas) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(mArrowColor);

		mBoxRect = new RectF(0, 0, mBoxWidth, mBoxHeight);

		// Both radii are 0, so this draws a plain rectangle.
		canvas.drawRoundRect(mBoxRect, 0, 0, mPaint);

		if (mDrawArrow) {
			updatePointerPath();
			canvas.drawPath(mArrow, mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean getPadding(Rect padding) {
		// Returning true marks the padding as set. The bottom grows by the arrow height, so
		// padding 0 with the default arrow gives a bottom of 20.
		padding.set(mBoxPadding);
		padding.bottom += mArrowHeight;
		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		mBoxWidth = bounds.width();
		// The box leaves room for the arrow below it. Bounds 100 px tall with the default arrow
		// give an 80 px box. setBounds stores the new bounds before calling this, so getBounds()
		// already matches bounds.
		mBoxHeight = getBounds().height() - mArrowHeight;
		super.onBoundsChange(bounds);
	}

	public static class Builder {
		public static int DEFAULT_ARROW_WITH = 35;
		public static int DEFAULT_ARROW_HEIGHT = 20;
		/**
		 * This is evaluated once, when the Builder class is initialised.
		 */
		public static int DEFAULT_BUBBLE_COLOR = SharedPreferencesStorage
				.getCenter().getMainColor();

		private int mArrowWidth = DEFAULT_ARROW_WITH;
		private int mArrowHeight = DEFAULT_ARROW_HEIGHT;
		private int mArrowColor = DEFAULT_BUBBLE_COLOR;
		private boolean mDrawArrow = true;
		private Rect mBoxPadding;
			
		public Builder arrowWidth(int width) {
            this.mArrowWidth = width;
            return this;
        }

        public Builder arrowHeight(int height) {
            this.mArrowHeight = height;
            return this;
        }
        
        public Builder arrowColor(int color) {
            this.mArrowColor = color;
            return this;
        }

        public Builder drawArrow(boolean drawArrow) {
            this.mDrawArrow = drawArrow;
            return this;
        }
        
        public Builder padding(int left, int top, int right, int bottom) {
            mBoxPadding = new Rect();
            mBoxPadding.left = left;
            mBoxPadding.top = top;
            mBoxPadding.right = right;
            mBoxPadding.bottom = bottom;
            return this;
        }

        public ArrowLayoutDrawable build() {
            // Padding has no default, so every caller must call padding() before build.
            if (mBoxPadding == null) {
                throw new IllegalArgumentException("mBoxPadding Rect can not be null");
            }
            return new ArrowLayoutDrawable(this);
        }
	}
}
