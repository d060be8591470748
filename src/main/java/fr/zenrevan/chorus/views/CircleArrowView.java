/*
 * Draws a round button with a chevron. Unselected, it shows a grey disc over a white disc set
 * lower as a shadow, with a black chevron pointing right. Selected, it shows a flat disc in the
 * stored main colour with a white chevron pointing down. onMeasure fixes the disc diameter as the
 * smaller offered side, takes 5% of it as the stroke width, and enlarges the view so the shadow
 * and strokes fit. onDraw scales every coordinate from those two numbers.
 */
package fr.zenrevan.chorus.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import fr.zenrevan.chorus.data.SharedPreferencesStorage;

public class CircleArrowView extends View {
    
    private int mCircleColor = Color.LTGRAY;
    private int mBehindCircleColor = Color.WHITE;
    private int mArrowColor = Color.BLACK;
    /**
     * Rounded 5% of mMeasuredSize, shared by the circle and both arrow paints.
     */
    private int mStrokeWidth;
    private Paint mCirclePaint;
    private Paint mCirclePaintSelected;
    private Paint mArrowPaint;
    private Paint mArrowPaintSelected;
    private Paint mBehindCirclePaint;
    
    /**
     * Disc diameter in pixels, taken from the smaller side of the measure specs. It stays 0 before
     * the first measure pass.
     */
    private int mMeasuredSize;

    public CircleArrowView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init();
        }
    }

    public CircleArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public CircleArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Runs only outside edit mode, so every paint stays null in the layout editor. onMeasure and
     * onDraw check mCirclePaint to handle that case.
     */
    private void init() {
        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStyle(Paint.Style.FILL);

        mCirclePaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaintSelected.setColor(SharedPreferencesStorage.getCenter().getMainColor());
        mCirclePaintSelected.setStyle(Paint.Style.FILL);
        
        mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowPaint.setColor(mArrowColor);
        mArrowPaint.setStyle(Paint.Style.STROKE);
        mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
        
        mArrowPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
        mArrowPaintSelected.setColor(Color.WHITE);
        mArrowPaintSelected.setStyle(Paint.Style.STROKE);
        mArrowPaintSelected.setStrokeCap(Paint.Cap.ROUND);

        mBehindCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBehindCirclePaint.setColor(mBehindCircleColor);
        mBehindCirclePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a spec of 100 wide and 80 high gives size 80, stroke 4, and a measured size of
        // 92x92 (80*1.1 = 88, plus 4).
        mMeasuredSize = Math.min(getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec),
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec));

        mStrokeWidth = Math.round(mMeasuredSize * 0.05f);
        // One null check covers all three paints, because init creates them together.
        if (mCirclePaint != null) {
            mCirclePaint.setStrokeWidth(mStrokeWidth);
            mArrowPaint.setStrokeWidth(mStrokeWidth);
            mArrowPaintSelected.setStrokeWidth(mStrokeWidth);
        }

        setMeasuredDimension((int) (mMeasuredSize * 1.1f) + mStrokeWidth,
                (int) (mMeasuredSize * 1.1f) + mStrokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a measure pass has given a positive size, or without paints.
        if (mMeasuredSize <= 0 || mCirclePaint == null) {
            return;
        }
        
        // The centre sits half a stroke in from the top-left, so the disc spans from s/2 to m+s/2.
        // With size 80 and stroke 4 the centre is 42.
        float center = (mMeasuredSize + mStrokeWidth) * 0.5f;
        if (!isSelected()) {
	        // The white disc is 5% of the size lower and is drawn first, so the grey disc covers
	        // all of it but a crescent at the bottom.
	        canvas.drawCircle(center, center + mMeasuredSize*0.05f, mMeasuredSize * 0.5f, mBehindCirclePaint);
	        canvas.drawCircle(center, center, mMeasuredSize * 0.5f, mCirclePaint);
	       
	       // PURE DRAW LINE
	        canvas.drawLine(center + mMeasuredSize*0.2f, center, center - mMeasuredSize*0.05f, center + mMeasuredSize*0.2f, mArrowPaint);
	        // The two strokes meet at a point 20% of the size right of centre, forming a chevron
	        // that points right.
	        canvas.drawLine(center + mMeasuredSize*0.2f, center, center - mMeasuredSize*0.05f, center - mMeasuredSize*0.2f, mArrowPaint);
	    }
	      else {
		      // No shadow disc is drawn, so the selected state looks flat.
		      canvas.drawCircle(center, center, mMeasuredSize * 0.5f, mCirclePaintSelected);
		        
		        // PURE DRAW LINE
		      canvas.drawLine(center - mMeasuredSize*0.2f, center - mMeasuredSize*0.05f, center, center + mMeasuredSize*0.2f, mArrowPaintSelected);
		      // The two strokes meet 20% of the size below centre, forming a chevron that points
		      // down.
		      canvas.drawLine(center + mMeasuredSize*0.2f, center - mMeasuredSize*0.05f, center, center + mMeasuredSize*0.2f, mArrowPaintSelected);
	      }		
    }
}
