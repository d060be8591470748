/*
 * Variant of HomeNXXXView that chooses a third layout resource. Everything else is inherited
 * unchanged.
 */
package fr.zenrevan.chorus.fragments.home.n;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeN3View extends HomeNXXXView {

	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 **********************************************************************/

	public HomeN3View(Context context) {
		super(context);
	}

	public HomeN3View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HomeN3View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected int getLayoutId() {
		// Evaluated during base-class construction, which is why it returns a fixed resource id.
		return R.layout.fragment_home_n3;
	}
	
}
