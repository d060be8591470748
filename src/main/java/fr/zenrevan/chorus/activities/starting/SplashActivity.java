/*
 * Splash screen that shows the app version, then waits for a LoadingCompleted event on the Otto
 * bus. When the event arrives it either tries an auto-login or publishes NONE and finishes. The
 * auto-login maps the session status to the CREATING, LOGGED or NONE login state and then
 * finishes. busRegistered records whether the bus still holds this activity, so onDestroy
 * unregisters only when the event never arrived.
 */
package fr.zenrevan.chorus.activities.starting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.BaseActivity;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.network.LoginStateManager;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.model.ResponseStatus;
import fr.zenrevan.chorus.util.FeaturesHelper;

import io.reactivex.Single;

import timber.log.Timber;

public class SplashActivity extends BaseActivity {

    public FeaturesHelper.FEATURES[] forbiddenFeatures = {FeaturesHelper.FEATURES.STIMSHOP};
    /**
     * Comes from the "checkConnect" intent extra and defaults to true when the extra is absent.
     */
    private boolean checkConnect = true;
    private boolean busRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        setContentView(R.layout.activity_splash);

        checkConnect = getIntent().getBooleanExtra("checkConnect", true);

        // Registered here so onLoadingCompleted can receive the event; the flag below must stay in
        // step with the registration.
        BusProvider.getInstance().register(this);
        busRegistered = true;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView)findViewById(R.id.versionTextView)).setText("v" + pInfo.versionName + " Build #" + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Error onCreate");
        }
    }

    @Subscribe
    public void onLoadingCompleted(Event.LoadingCompleted ev) {
        Timber.d("Received LoadingCompleted event");

        // Unregisters first, so the event is handled only once and onDestroy does not unregister a
        // second time.
        BusProvider.getInstance().unregister(this);
        busRegistered = false;

        if (checkConnect) {
            tryAutologin();
        } else {
            App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.NONE);
            finish();
        }
    }


    @Override
    protected void onDestroy() {
        Timber.d("onDestroy");
        // Needed only when the activity is destroyed before LoadingCompleted arrives.
        if (busRegistered) {
            BusProvider.getInstance().unregister(this);
            busRegistered = false;
        }
        super.onDestroy();
    }

    public void tryAutologin() {
        Timber.d("try Autologin");

        App.getApplication().getSessionManager().getUser()
                .compose(bindToLifecycle())
                .flatMap(user -> {
                    // An empty user, or one not ready for auto-login, yields UNKNOWN_ERROR without
                    // any login call, and the default branch below maps that to NONE.
                    if (user.isEmpty() || !user.isReadyForAutoLogin()) {
                        Timber.d("AutoLogin - No current user, launch opening screen");
                        return Single.just(ResponseStatus.UNKNOWN_ERROR);
                    } else {
                        return App.getApplication().getSessionManager().login(user);
                    }
                })
                .subscribe(status -> {
                    // NEED_TO_CREATE_ACCOUNT maps to CREATING, LOGGED and SUCCESS map to LOGGED,
                    // and every other status maps to NONE. The screen finishes after each of them,
                    // but a stream error goes to RxException.propagate without finishing.
                    switch (status) {
                        case NEED_TO_CREATE_ACCOUNT:
                            App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.CREATING);
                            break;
                        case LOGGED:
                        case SUCCESS:
                            App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.LOGGED);
                            break;
                        default:
                            App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.NONE);
                            break;
                    }
                    finish();
                }, RxException::propagate);
    }

    /**
     * Back is ignored, so the splash closes only through the loading event and the login flow.
     */
    @Override
    public void onBackPressed() {
        // Nothing
    }
}
