/*
 * Deal tile variant choosing the fragment_home_d3 layout; HomeDXXXView inflates and binds it, and
 * every constructor simply forwards its arguments to the matching base constructor.
 */
package fr.zenrevan.chorus.fragments.home.d;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeD3View extends HomeDXXXView {

    public HomeD3View(Context context) {
        super(context);
    }

    public HomeD3View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeD3View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_d3;
    }
}
