/*
 * Catalog tile variant that only supplies the fragment_home_c1 layout to HomeCXXXView, which does
 * all inflating and binding; the constructors just forward to the base.
 */
package fr.zenrevan.chorus.fragments.home.c;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeC1View extends HomeCXXXView {

	public HomeC1View(Context context) {
		super(context);
	}

	public HomeC1View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeC1View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_c1;
    }
}
