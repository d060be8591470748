package fr.zenrevan.chorus.network.interfaces;

import fr.zenrevan.chorus.network.LoginStateManager;

import io.reactivex.Flowable;

public interface ILoginState {

    /**
     * Get the current state of the loggin.
     * This value change during the loggin process
     *
     * @return the current login state
     */
    LoginStateManager.LoginState getState();

    /**
     * When the loggin state changes this methods will be invoked
     */
    void onStateChanged(LoginStateManager.LoginState state);

    /**
     * Stream form of getState for observers of the login process.
     */
    Flowable<LoginStateManager.LoginState> bindToState();
}
