/*
 * A RelativeLayout whose background switches between two box drawables as its selection changes.
 * The unselected drawable is a plain box with no arrow. The selected one has an arrow and uses the
 * colour from getMainTransparentColor. init builds both only outside edit mode, onSizeChanged
 * sizes both to the whole view, and setSelected swaps which one is the background.
 */
package fr.zenrevan.chorus.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import fr.zenrevan.chorus.data.SharedPreferencesStorage;

public class ArrowRelativeLayout extends RelativeLayout {
	private static final String TAG = ArrowRelativeLayout.class.getSimpleName();

	private ArrowLayoutDrawable mArrowLayoutDrawable;
	private ArrowLayoutDrawable mArrowLayoutDrawableSelected;

	public ArrowRelativeLayout(Context context) {
		super(context);
		if (!isInEditMode()) {
			init();
		}
	}

	public ArrowRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init();
		}
	}

	public ArrowRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init();
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// The drawables are not created in edit mode
		if (w > 0 && h > 0 && mArrowLayoutDrawable!=null && mArrowLayoutDrawableSelected!=null) {
			// Both drawables get bounds, not only the shown one, so swapping on selection shows an
			// already-sized drawable at once.
			mArrowLayoutDrawable.setBounds(0, 0, w, h);
			mArrowLayoutDrawableSelected.setBounds(0, 0, w, h);
		}
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		
		if (selected) {
			setCustomDrawable(mArrowLayoutDrawableSelected);	
		}
		else {
			setCustomDrawable(mArrowLayoutDrawable);
		}
	}

	/**
	 * Shows the arrow drawable while the view's selected state stays as it is.
	 */
	public void setDefaultWhenInit() {
		setCustomDrawable(mArrowLayoutDrawableSelected);
	}
	
	private void setCustomDrawable(Drawable drawable) {
		setBackground(drawable);
	}

	private void init() {
		// build() throws without padding, so zero padding is set explicitly on both drawables.
		mArrowLayoutDrawable = new ArrowLayoutDrawable.Builder()
				.padding(0,0,0,0)
				.drawArrow(false)
				.build();
		
		mArrowLayoutDrawableSelected = new ArrowLayoutDrawable.Builder()
				.padding(0,0,0,0)
				.drawArrow(true)
				.arrowColor(SharedPreferencesStorage.getCenter().getMainTransparentColor())
				.build();
	}
}
