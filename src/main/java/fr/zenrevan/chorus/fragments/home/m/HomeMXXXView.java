/*
 * Abstract base for tiles that inflate a layout chosen by the subclass into a horizontal,
 * ratio-aware linear layout. Each constructor runs init() unless the layout editor is rendering.
 * init() inflates the layout, sets the orientation and then calls setData(). This class holds no
 * data fields and keeps no references to the inflated views.
 */
package fr.zenrevan.chorus.fragments.home.m;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import fr.zenrevan.chorus.views.RatioLinearLayout;

public abstract class HomeMXXXView extends RatioLinearLayout {
	
	/**********************************************************************
	 * 
	 * Constructor
	 * 
	 **********************************************************************/

	public HomeMXXXView(Context context) {
		super(context);
		// Skipped in the layout editor, so previews show no inflated children.
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeMXXXView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}
	
	public HomeMXXXView(Context context, AttributeSet attrs, int defStyle) {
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
		
		// getLayoutId() is invoked during superclass construction, so implementations must return
		// a fixed id rather than read their own fields.
		LayoutInflater.from(context).inflate(getLayoutId(), this);
		
		setOrientation(LinearLayout.HORIZONTAL);
		
		setData();
	}

	/**********************************************************************
	 * 
	 * Private Methods
	 * 
	 **********************************************************************/
	
	protected abstract int getLayoutId();
	
	private void setData() {
		
		
	}
	
}
