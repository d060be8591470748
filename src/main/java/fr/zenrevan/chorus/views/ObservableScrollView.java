/*
 * Forwards each scroll change of the ScrollView to at most one listener, passing only the vertical
 * positions.
 */
package fr.zenrevan.chorus.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll to a listener (FullScreenOnScrollActivity hides the
 * bars on a scroll down).
 */
public class ObservableScrollView extends ScrollView {

	public interface OnScrollListener {
		void onScrollChanged(int scrollY, int oldScrollY);
	}

	private OnScrollListener mOnScrollListener;

	public ObservableScrollView(Context context) {
		super(context);
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A new listener replaces the previous one; null stops the reports.
	 */
	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The base class handles the scroll before the listener hears of it.
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollListener != null) {
			// t and oldt are the new and previous vertical offsets; the horizontal ones are
			// dropped.
			mOnScrollListener.onScrollChanged(t, oldt);
		}
	}
}
