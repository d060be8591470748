/*
 * Deal tile variant that only supplies the fragment_home_d1 layout to HomeDXXXView, which does all
 * inflating and binding; the constructors just forward to the base.
 */
package fr.zenrevan.chorus.fragments.home.d;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeD1View extends HomeDXXXView {

	public HomeD1View(Context context) {
		super(context);
	}

	public HomeD1View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeD1View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_d1;
    }
}
