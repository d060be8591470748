/*
 * Asynchronous access to UserPreferences, with Completable operations for setting or updating them
 * and Single for reading them back.
 */
package fr.zenrevan.chorus.network.interfaces;

import fr.zenrevan.chorus.model.UserPreferences;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface IPreferences {

    Completable setPreferences(UserPreferences preferences);

    Single<UserPreferences> getPreferences();

    Single<UserPreferences> getUserPreferences();

    Completable updateUserPreferences();

}
