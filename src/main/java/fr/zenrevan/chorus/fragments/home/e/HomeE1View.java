/*
 * Concrete HomeEXXXView that only picks which layout the base class inflates. All three
 * constructors pass straight through, so the base class does all the setup.
 */
package fr.zenrevan.chorus.fragments.home.e;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeE1View extends HomeEXXXView {

	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 **********************************************************************/

	public HomeE1View(Context context) {
		super(context);
	}

	public HomeE1View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HomeE1View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected int getLayoutId() {
		// This is called from the base constructor before this class's own fields exist, so it
		// must return a constant rather than read instance state.
		return R.layout.fragment_home_e1;
	}
	
}
