/*
 * Inflates a fixed layout into this ratio-aware linear layout and keeps a reference to the view
 * with id block. Every constructor runs init() unless the layout editor is rendering. init()
 * inflates fragment_home_gl, reads the stored center, finds the block view and calls setData().
 * This class adds no public method for supplying data.
 */
package fr.zenrevan.chorus.fragments.home.gl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.views.RatioLinearLayout;

public class HomeGLView extends RatioLinearLayout {
	
	/**********************************************************************
	 * 
	 * Variables
	 * 
	 **********************************************************************/
	
	// Views
	private View block;
	
	
	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 **********************************************************************/

	public HomeGLView(Context context) {
		super(context);
		// Skipped in the layout editor, so the preview inflates nothing and does not touch
		// SharedPreferencesStorage.
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeGLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeGLView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	/**********************************************************************
	 * 
	 * Initialization
	 * 
	 **********************************************************************/

	protected void init(Context context) {
		
		// getLayoutId() is called during construction, so an override must not depend on its own
		// subclass fields. The inflated layout is attached as children of this view.
		LayoutInflater.from(context).inflate(getLayoutId(), this);
		SharedPreferencesStorage.getCenter();

		block = findViewById(R.id.block);
		
		setData();
	}
	
	
	/**********************************************************************
	 * 
	 * Private Methods
	 * 
	 **********************************************************************/
	
	protected int getLayoutId() {
		return R.layout.fragment_home_gl;
	}
	
	private void setData() {
		
		
	}

	
}
