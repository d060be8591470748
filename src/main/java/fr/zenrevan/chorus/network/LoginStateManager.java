package fr.zenrevan.chorus.network;

import fr.zenrevan.chorus.network.interfaces.ILoginState;

import io.reactivex.Flowable;
import io.reactivex.processors.BehaviorProcessor;

/**
 * Holds the login state that the starting screens report (Splash, Opening, SimpleLogin,
 * CreateAccount) and streams it to MainActivity, which routes on it. A new observer gets the last
 * state reported, if any, then every change.
 */
public class LoginStateManager implements ILoginState {

    public enum LoginState {
        NONE,
        CREATING,
        LOGGED
    }

    private final BehaviorProcessor<LoginState> state = BehaviorProcessor.create();

    @Override
    public LoginState getState() {
        return state.getValue();
    }

    @Override
    public void onStateChanged(LoginState loginState) {
        state.onNext(loginState);
    }

    @Override
    public Flowable<LoginState> bindToState() {
        return state.onBackpressureLatest();
    }
}
