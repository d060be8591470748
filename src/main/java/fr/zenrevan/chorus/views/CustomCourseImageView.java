package fr.zenrevan.chorus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;

/**
 * Image with a red badge showing the course element count. The badge's left edge sits LEFT_MARGIN
 * right of the horizontal centre, and its top aligns with the image top.
 */
public class CustomCourseImageView extends ImageView {

	/**
	 * Resolved once, when the class loads, from the application context.
	 */
	private static final int LEFT_MARGIN = App.getAppContext().getResources().
			getDimensionPixelSize(R.dimen.custom_course_image_view_left_margin);
	private final static float RADIUS_RATIO = 2f/3f;
	
	private int sDefaultRadius;
	private int sTextSize;
	
	private final Paint mCirclePaint = new Paint();
	private final Paint mTextPaint = new Paint();
	private final Rect mTextBounds = new Rect();
	private int mWidth;
	private int mHeight;

	private int mX;
	private int mY;
	private int mCourseElementsSize;


	public CustomCourseImageView(Context context) {
		super(context);

		init(context);
	}
	
	public CustomCourseImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}
	
	public CustomCourseImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// on first invocation these values are still 0
		if(mWidth == 0 || mHeight == 0) {
			mWidth = getWidth();
			mHeight = getHeight();
			
			mX = mWidth / 2;
			
			// for e.g. fitCenter scaletype the image fills the whole View area
			// for all other modes (that we use) the Drawable does not use the
			// entire View dimensions and there are therefore blank areas above
			// and below and left and right of the actual drawable
			if (getDrawable() != null && getScaleType() == ScaleType.CENTER) {
				int drawableHeight = getDrawable().getIntrinsicHeight();
				// With CENTER, the image is not scaled, so its top edge sits half its height above
				// the view centre.
				mY = mHeight / 2 - drawableHeight / 2;
			}
			else {
				mY = 0;
			}
		}

		// If there are course elements display the red circle with number of elements
		if (mCourseElementsSize > 0 && (mX != 0 || mY != 0)) {
			String text = Integer.toString(mCourseElementsSize);

			// The radius grows by a third of the default radius per digit. With a default of 30,
			// "12" gives 20 + 2×10 = 40.
			int radius = (int) (sDefaultRadius * RADIUS_RATIO + text.length() * (sDefaultRadius / 3));
			int x = mX + radius + LEFT_MARGIN;
			int y = mY + radius;

			canvas.drawCircle(x, y, radius, mCirclePaint);
			mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
			// Offsetting the baseline by half the text height centres the digits vertically in the
			// circle.
			canvas.drawText(text, x, y + (mTextBounds.bottom - mTextBounds.top) / 2, mTextPaint);
		}
	}
	
	public void setCustomCourseSize(int size) {
		mCourseElementsSize = size;
		
		invalidate();
	}
	
	private void init(Context context) {
		// These fields belong to each instance, so the resources are read for every new view.
		if (sDefaultRadius == 0) {
			sDefaultRadius = context.getResources().getDimensionPixelSize(R.dimen.custom_course_image_view_radius);
		}
		
		if (sTextSize == 0) {
			sTextSize = context.getResources().getDimensionPixelSize(R.dimen.extra_small_text);
		}

		mCirclePaint.setColor(Color.RED);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(sTextSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

}
