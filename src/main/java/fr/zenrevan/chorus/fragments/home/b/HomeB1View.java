/*
 * Shop tile variant that only picks the fragment_home_b1 layout; HomeBXXXView does all inflating,
 * colouring and click handling, and each constructor just delegates.
 */
package fr.zenrevan.chorus.fragments.home.b;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeB1View extends HomeBXXXView {

	public HomeB1View(Context context) {
		super(context);
	}

	public HomeB1View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeB1View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home_b1;
	}
}
