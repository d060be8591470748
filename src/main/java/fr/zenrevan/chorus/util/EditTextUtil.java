/*
 * Recolours parts of an EditText: the underline by tinting its background drawable, and the text
 * cursor by reaching into private TextView and editor fields through reflection.
 */
package fr.zenrevan.chorus.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

public class EditTextUtil {

    /**
     * Sets the color of the bottom border (underline) of the EditText
     */
    public static void setUnderlineColor(EditText editText, int color) {
        // getBackground must be non-null here; SRC_ATOP paints the colour only over the drawable's
        // existing pixels.
        editText.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Sets the color of the cursor of the EditText, through reflection
     */
    public static void setCursorDrawableColor(EditText editText, int color) {
        // Any failure, such as a field absent on the running platform, is swallowed and leaves the
        // cursor unchanged.
        try {
            Field field;
            field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object edito = field.get(editText);
            field = edito.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            // Two separate drawable instances are loaded and tinted with SRC_IN, and the pair
            // replaces the editor's mCursorDrawable array.
            final Drawable cursor = editText.getContext().getResources().getDrawable(drawableResId);
            final Drawable cursor1 = editText.getContext().getResources().getDrawable(drawableResId);
            Drawable[] drawables = {cursor, cursor1};
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            field.set(edito, drawables);
        } catch (Throwable ignored) {
        }
    }
}
