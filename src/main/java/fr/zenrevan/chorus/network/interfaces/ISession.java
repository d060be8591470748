package fr.zenrevan.chorus.network.interfaces;

import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

/**
 * getUser and getUserStat read the cached user, while reloadUser refreshes it from the repository.
 */
public interface ISession {

    /**
     * Login the user
     *
     * @param user A temporary user profil, incomplete
     * @return the status of the login
     */
    Single<ResponseStatus> login(User user);

    /**
     * Logout the current user. All sensible data are remove for the user
     *
     * @return if the logout operation succeed
     */
    Completable logout();

    /**
     * Force an update of the cached user per fetching actual on the repository
     *
     * @return the currently logged user, fetched from the repository
     */
    Single<User> reloadUser();

    /**
     * Fetch the current authenticated user
     * @return the current authenticated user, or null
     */
    Single<User> getUser();

    /**
     * Fetch synchronously the current authenticated user
     * @return the current authenticated user, or null
     */
    User getUserStat();

    /**
     * Push the current user to the backend
     */
    Completable updateUser(User user);

    Completable refreshToken();

    /**
     * Emits whether a session is active, so observers can react to login and logout.
     */
    Flowable<Boolean> bindSessionState();

}
