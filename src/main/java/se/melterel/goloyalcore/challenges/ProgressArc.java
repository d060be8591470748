package se.melterel.goloyalcore.challenges;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Utility class that provides bitmaps to ImageViews.
 */

public class ProgressArc {

    /**
     * Returns a new 335x335 bitmap with a grey 270-degree track and a gold arc covering progress
     * out of maxProgress.
     */
    public static Bitmap getProgressBitmap(float progress, float maxProgress) {
        // Add anti aliasing to the paint.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setStrokeWidth(25);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.BUTT);

        // Bounds of the arc, inset so the stroke fits inside the bitmap.
        final RectF rectangle = new RectF();
        rectangle.set(12, 12, 323, 323);

        // Create a square bitmap holding the arc and draw the full background arc.
        Bitmap bitmap = Bitmap.createBitmap(335, 335, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(Color.argb(140, 160, 160, 160));
        // Starts at 135 degrees and sweeps 270 clockwise to 45, leaving a 90-degree gap at the
        // bottom.
        canvas.drawArc(rectangle, 135, 270, false, paint);

        // Draw the progress over the full arc.
        paint.setColor(Color.parseColor("#e4b610"));
        // Progress 2 of maxProgress 5 sweeps 2 * 54 = 108 degrees. maxProgress must be non-zero.
        canvas.drawArc(rectangle, 135, progress * (270 / maxProgress), false, paint);

        return bitmap;
    }
}
