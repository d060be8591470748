package fr.zenrevan.chorus.network.interfaces;

import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * Multi-step account creation; the draft user is kept between steps through setLastState and
 * getLastState.
 */
public interface ICreateAccount {
    /**
     * Create an account
     *
     * @param user the user who hold complete information for create an account
     */
    Single<ResponseStatus> createAccount(User user);

    /**
     * Update the account being created
     *
     * @param formState the user built from the form
     */
    Completable updateAccount(User formState);

    /**
     * Finish the process of creation
     */
    Completable finish();

    /**
     * Set the user who is currently in its creation
     * @param user draft of the user
     */
    Completable setLastState(User user);

    /**
     * Fetch the last state
     *
     * @return the last created user
     */
    Single<User> getLastState();

    /**
     * Fetch the last created user and set as the last state
     *
     * @return the last created user
     */
    Single<User> reloadUser();

    /**
     * Put the form as valid
     * @param isValid whether the form is valid
     */
    void setFormValidation(boolean isValid);

    /**
     * Tells whether a creation draft is still pending.
     */
    Single<Boolean> hasUnfinishedStates();

    /**
     * Stream of the validity flags passed to setFormValidation.
     */
    Flowable<Boolean> bindToFormValidation();
}
