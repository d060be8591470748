package fr.zenrevan.chorus.network;

import fr.zenrevan.chorus.model.UserPreferences;
import fr.zenrevan.chorus.network.exceptions.UnknownOrUnhandleException;
import fr.zenrevan.chorus.network.interfaces.IPreferences;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Completable;
import io.reactivex.Single;

/**
 * Favourite brands of the user whose session token it is given (the account being created, or the
 * logged one): reads them from the server (getInfos), keeps the edited copy, and sends it back
 * through the same updatePrefs endpoint as net.AddPreferencesRequest.
 */
public class PreferencesManager extends RxManager implements IPreferences {

    private final ApiManager apiManager;

    private UserPreferences preferences = new UserPreferences();

    public PreferencesManager(String token) {
        apiManager = new ApiManager(() -> token);
    }

    @Override
    public Completable setPreferences(UserPreferences preferences) {
        return Completable.fromAction(() -> this.preferences = preferences);
    }

    @Override
    public Single<UserPreferences> getPreferences() {
        return Single.fromCallable(() -> preferences);
    }

    @Override
    public Single<UserPreferences> getUserPreferences() {
        return apiManager.getUser()
                .compose(defaultThreads())
                .map(user -> user.getUserPreferences());
    }

    @Override
    public Completable updateUserPreferences() {
        return Single.defer(() -> apiManager.updatePreferences(preferences))
                .compose(defaultThreads())
                .flatMapCompletable(status -> status == ResponseStatus.SUCCESS
                        ? Completable.complete()
                        : Completable.error(new UnknownOrUnhandleException(status.getMessage())));
    }
}
