package se.melterel.goloyalcore.goplay.components;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import se.melterel.goloyalcore.R;

/**
 * Draws mArcSegmentCount dots spread over mArcSweepAngle degrees from mArcStartAngle. The first
 * round(count × percent) dots use the progress paint.
 */
public class ProgressCircle extends View {
    private static final String TAG = "ProgressCircle";
    private static final float DOT_SIZE = 3.0f;
    private static final float MIN_MARGIN_HORIZONTAL = 6.0f;

    private int mArcSegmentCount;
    private int mArcStartAngle;
    private int mArcSweepAngle;

    private float mDotSize;
    private float mMinMargin;
    private float mPercent;

    private Paint mBackgroundPaint;
    private Paint mProgressPaint;

    private RectF mRectF;

    /**
     * Creates a ProgressCircle without attributes, uses other constructors.
     *
     * @param context the context
     */
    public ProgressCircle(Context context) {
        this(context, null);
    }

    /**
     * Creates a ProgressCircle with attributes.
     *
     * @param context the context
     * @param attrs   the attributes
     */
    public ProgressCircle(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a ProgressCircle with attributes and a defined style
     *
     * @param context  the context
     * @param attrs    the attributes
     * @param defStyle the style
     */
    public ProgressCircle(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Set defaults or the ones provided with XML
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressCircle);
        // Defaults: 25 dots over 300° starting at 120°, which is 12° per dot.
        this.mArcSegmentCount = a.getInt(R.styleable.ProgressCircle_segments, 25);
        this.mArcStartAngle = a.getInt(R.styleable.ProgressCircle_startAngle, 120);
        this.mArcSweepAngle = a.getInt(R.styleable.ProgressCircle_sweepAngle, 300);

        int backgroundColor = ContextCompat.getColor(context, R.color.badge_red);
        int progressColor = ContextCompat.getColor(context, R.color.green);

        backgroundColor = a.getColor(R.styleable.ProgressCircle_backgroundColor, backgroundColor);
        progressColor = a.getColor(R.styleable.ProgressCircle_progressColor, progressColor);

        a.recycle();

        // Convert dp to px
        this.mDotSize = convertDpToPixel(DOT_SIZE, context);
        this.mMinMargin = convertDpToPixel(MIN_MARGIN_HORIZONTAL, context);

        // Setup paints
        this.mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.mBackgroundPaint.setColor(backgroundColor);

        this.mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.mProgressPaint.setColor(progressColor);
    }

    /**
     * Changes the color of the inactive dots.
     *
     * @param color the color
     */
    public void setDotColor(int color) {
        this.mBackgroundPaint.setColor(color);
    }

    /**
     * Changes the color of the active/progress dots.
     *
     * @param color the color
     */
    public void setProgressColor(int color) {
        this.mProgressPaint.setColor(color);
    }

    /**
     * Converts given dp to pixels for the current density.
     *
     * @param dp      the amount of dp
     * @param context the context
     * @return the converted pixels
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Example: at 480 dpi the factor is 3, so the 3 dp dot becomes 9 px.
        float px = dp * (metrics.densityDpi / 160f);

        return px;
    }

    /**
     * Change the amount of dots drawn in the arc's circumference.
     *
     * @param segmentCount the number of dots
     */
    public void setSegmentCount(int segmentCount) {
        this.mArcSegmentCount = segmentCount;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bounds are captured on the first draw only. A later size change does not update
        // them.
        if (mRectF == null) {
            mRectF = new RectF();
            mRectF.set(0, 0, this.getWidth(), this.getHeight());
        }

        // Get the width/height of the arc area (halved below for the rotation center)
        float mRectFWidth = this.mRectF.width();
        float mRectFHeight = this.mRectF.height();

        // Generate margin
        float margin = Math.min(mRectFWidth, mRectFHeight);
        // The smaller side, capped at width − mMinMargin. Example with mMinMargin 18 px: 200×150
        // gives 150, and 100×300 gives 82.
        margin = (margin > mRectFWidth - this.mMinMargin) ? mRectFWidth - this.mMinMargin : margin;

        // Canvas rotation to start orientation
        float offset = mArcStartAngle;
        canvas.rotate(offset, mRectFWidth / 2, mRectFHeight / 2);

        // Decide segment size
        float segmentSize = (float) mArcSweepAngle / (float) mArcSegmentCount;
        // Example: 25 × 0.6 = 15 coloured dots. Values above 1 colour every dot, and values of 0
        // or below colour none.
        int progress = Math.round((float) mArcSegmentCount * mPercent);

        for (int i = 0; i < mArcSegmentCount; i++) {
            // Rotate and get new XY-coordinates (for the rectangle)
            canvas.rotate(segmentSize, mRectFWidth / 2, mRectFHeight / 2);

            // The dot is drawn at a fixed point in rotated coordinates. The accumulated rotation
            // around the centre is what moves it along the arc.
            float y = (mRectFHeight / 2) - this.mDotSize;
            float x = margin - this.mDotSize;

            // Draw progress segment
            if (i < progress) {
                canvas.drawCircle(x, y, this.mDotSize, this.mProgressPaint);
            }
            // Draw background segment
            else {
                canvas.drawCircle(x, y, this.mDotSize, this.mBackgroundPaint);
            }
        }
    }

    /**
     * Change the percentage of the progress (0-1).
     *
     * @param percent 0-1 percent of progress
     */
    public void setProgress(float percent) {
        // Expected range 0..1, and it is not clamped.
        this.mPercent = percent;
        invalidate();
    }
}
