/*
 * Step-in home tile that uses the fragment_home_stepin1 layout and handles the menu's Step-in
 * click event. It routes that click by the base class's current mode: the shop list in LOGIN, the
 * steps home with the step count in STEPS, and the no-account screen in NO_APP.
 */
package fr.zenrevan.chorus.fragments.home.stepin;

import android.content.Context;
import android.util.AttributeSet;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.fragments.HomeFragment;

public class HomeSTEPIN1View extends HomeSTEPINXXXView {

    public HomeSTEPIN1View(final Context context) {
        super(context);
    }

    public HomeSTEPIN1View(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeSTEPIN1View(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_stepin1;
    }

    /**
     * Otto delivers this event because the base init registers the view on the bus. Nothing
     * happens when no callback has been set.
     */
    @Subscribe
    public void onClickFromHomeMenuEvent(final Event.StepinClickFromMenu event) {
        switch (banerMode) {
            case LOGIN:
                if (callback != null) {
                    callback.onStartStepinShopsList(HomeFragment.StepinScreen.HOME);
                }
                break;
            case STEPS:
                if (callback != null) {
                    callback.onStartStepinHome(getStepinStepsData());
                }
                break;
            case NO_APP:
                if (callback != null) {
                    callback.onStartStepinNoAccount();
                }
                break;
            default:
                break;
        }
    }

}
