package fr.zenrevan.chorus.network.interfaces;

import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface IAccount {

    /**
     * Update the account of the user
     *
     * @param user the user who hold complete information for the account
     */
    Single<ResponseStatus> updateAccount(User user);

    /**
     * Temporary set a user to the session manager
     * this method will create temporary profile who are incomplete
     *
     * @param user incomplete account
     */
    Completable setTemporaryProfile(User user);

    /**
     * Returns the profile stored by setTemporaryProfile, which may still be incomplete.
     */
    Single<User> getTemporaryProfile();

    Single<ResponseStatus> changePassword(String cypherNewPassword);

    /**
     * Counterpart of unlinkStepIn; both report their outcome as a ResponseStatus rather than
     * failing the Single.
     */
    Single<ResponseStatus> linkWithStepIn(String cypherStepinCode);

    Single<ResponseStatus> unlinkStepIn();

    /**
     * Send a forgot password request based on the email he passed in parameter to the api
     * @param email the email affiliated to an account
     * @return Single observable with the response status of the request
     */
    Single<ResponseStatus> forgotPassword(String email);
}
