package fr.zenrevan.chorus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Base of the home blocks: a LinearLayout that the blocks inflate their layout into.
 */
public class RatioLinearLayout extends LinearLayout {

	public RatioLinearLayout(Context context) {
		super(context);
	}

	public RatioLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RatioLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
