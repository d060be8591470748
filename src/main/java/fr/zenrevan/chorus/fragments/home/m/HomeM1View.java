/*
 * Concrete HomeMXXXView whose only job is to name the layout resource. Its constructors delegate
 * unchanged, so inflation happens in the base class.
 */
package fr.zenrevan.chorus.fragments.home.m;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeM1View extends HomeMXXXView {

	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 **********************************************************************/

	public HomeM1View(Context context) {
		super(context);
	}

	public HomeM1View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HomeM1View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
	protected int getLayoutId() {
		// Runs inside the base constructor before this subclass is initialised, so it returns a
		// constant resource id.
		return R.layout.fragment_home_m1;
	}
	
}
