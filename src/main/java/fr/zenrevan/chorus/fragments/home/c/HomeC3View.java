/*
 * Catalog tile variant choosing the fragment_home_c3 layout; HomeCXXXView inflates and binds it,
 * and every constructor simply forwards its arguments to the matching base constructor.
 */
package fr.zenrevan.chorus.fragments.home.c;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeC3View extends HomeCXXXView {

    public HomeC3View(Context context) {
        super(context);
    }

    public HomeC3View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeC3View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_c3;
    }
}
