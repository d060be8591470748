package fr.zenrevan.chorus.network.interfaces;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Basic operation for a manager able to persist somethings
 */
public interface IManager<T> {

    /**
     * Persists meta data
     */
    Completable saveState();

    /**
     * Returns the previous state of the enclosed object
     * @return the previous state
     */
    Single<T> restoreState();
}
