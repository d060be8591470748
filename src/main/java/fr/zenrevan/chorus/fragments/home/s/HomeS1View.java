/*
 * Home-screen tile that gives the fragment_home_s1 layout to the shared shop-tile base class,
 * which inflates that layout and binds one shop and a shop count.
 */
package fr.zenrevan.chorus.fragments.home.s;

import android.content.Context;
import android.util.AttributeSet;

import fr.zenrevan.chorus.R;

public class HomeS1View extends HomeSXXXView {

    public HomeS1View(Context context) {
        super(context);
    }

    public HomeS1View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeS1View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Called from the base constructor's init before this subclass is fully built, so it returns
     * only a constant.
     */
    @Override protected int getLayoutId() {
        return R.layout.fragment_home_s1;
    }
}
