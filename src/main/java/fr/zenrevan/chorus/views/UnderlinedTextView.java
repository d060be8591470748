/*
 * Draws a one-dp line along the bottom edge, on top of the normal text drawing.
 */
package fr.zenrevan.chorus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Drawer entry with a line under it; the line's colour is set by setUnderlineColor (0 hides it).
 */
public class UnderlinedTextView extends TextView {

	private final Paint mUnderlinePaint = new Paint();

	public UnderlinedTextView(Context context) {
		super(context);
		init();
	}

	public UnderlinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public UnderlinedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mUnderlinePaint.setColor(0xFFCCCCCC);
		// The stroke width is one dp in pixels, the screen density, e.g. 3px at density 3.
		mUnderlinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	public void setUnderlineColor(int color) {
		mUnderlinePaint.setColor(color);
		// invalidate redraws the view so the new colour shows at once.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Centring the stroke half its width above the bottom keeps all of it inside the view:
		// height 100 and stroke 2 give y = 99.
		float y = getHeight() - mUnderlinePaint.getStrokeWidth() / 2;
		canvas.drawLine(0, y, getWidth(), y, mUnderlinePaint);
	}
}
