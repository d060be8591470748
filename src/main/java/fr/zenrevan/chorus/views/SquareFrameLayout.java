package fr.zenrevan.chorus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Square cell of the favourite shops grid: its height follows its width. It shows the shop's logo
 * (ImageLoader displays into it), so it is an ImageView.
 */
public class SquareFrameLayout extends ImageView {

	public SquareFrameLayout(Context context) {
		super(context);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
