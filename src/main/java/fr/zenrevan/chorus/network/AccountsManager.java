/*
 * Keeps the signed-in user in memory, persists it as Gson JSON in SharedPreferences, and publishes
 * logged-in state through a BehaviorProcessor. An email/password or Facebook login goes through
 * ApiManager, and processLoginStatus then maps the account status, stores the token, fetches the
 * profile, saves state and reads the user back. getUser falls back to restoring the saved JSON and
 * logging in again via tryTokenRefresh. The field currentUser is mutable state shared by all these
 * chains and is read or replaced inside their lambdas. checkStatus turns BAD_TOKEN into an
 * unauthorized callback followed by a CancellationException.
 */
package fr.zenrevan.chorus.network;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.net.ConnectionManager;
import fr.zenrevan.chorus.network.interfaces.IAccount;
import fr.zenrevan.chorus.network.interfaces.IAuthorization;
import fr.zenrevan.chorus.network.interfaces.IManager;
import fr.zenrevan.chorus.network.interfaces.ISession;
import fr.zenrevan.chorus.network.model.Account;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.processors.BehaviorProcessor;

import java.util.concurrent.CancellationException;

import org.json.JSONObject;

public class AccountsManager extends RxManager implements ISession, IAccount, IAuthorization, IManager<User> {

    private static final String TAG = "AccountsManager";
    /**
     * saveState writes the JSON under this file name and key and getUserJsonFromPrefs reads it
     * back, so changing either one loses any saved session.
     */
    private static final String STORAGE = "AccountManagerStorage";
    private static final String STATE = "AccountManagerSTATE";

    private static void log(String log) {
        Log.i(TAG, log);
    }

    /**
     * Starts as User.empty() rather than null, and most methods call into it without a null check.
     */
    private User currentUser = User.empty();
    /**
     * Held only in memory and never saved; while it is empty, getTemporaryProfile falls back to
     * getUser.
     */
    private User temporaryProfile = User.empty();

    private BehaviorProcessor<Boolean> isLoggedIn;

    private ApiManager apiManager;

    public AccountsManager() {
        log("Constructor");

        // The default false is what a new subscriber receives first, which bindSessionState then
        // drops.
        isLoggedIn = BehaviorProcessor.createDefault(false);

        apiManager = new ApiManager(this);
    }


    @Override
    public Single<ResponseStatus> login(User user) {

        // Facebook users log in again with their stored creation token, and all other users with
        // their mail and password.
        if (user.isTypeFacebook()) {
            return login(user.getFBCreationToken());
        } else {
            return login(user.getMail(), user.getPassword());
        }
    }

    private Single<ResponseStatus> login(String email, String password) {
        log("login");

        // fillUpUser later picks the account type from whether the password is null, so a mail
        // login passes null as the Facebook token.
        return apiManager.loginUser(email, password, null)
                .compose(defaultThreads())
                .flatMap(account ->
                        processLoginStatus(password, null, account));
    }

    private Single<ResponseStatus> login(String fbToken) {

        return apiManager.loginUserWithFacebook(fbToken, null)
                .compose(defaultThreads())
                .flatMap(account ->
                        processLoginStatus(null, fbToken, account));
    }


    @Override
    public Completable logout() {
        log("logout");

        // defer makes the clearing happen at subscription, not when logout is called; saveState
        // then overwrites the stored JSON with the empty user.
        return Single
                .defer(() -> {
                    setCurrentUser(User.empty());
                    return Single.just(currentUser);
                })
                .compose(defaultThreads())
                .flatMapCompletable(user -> saveState())
                .doFinally(() -> updateState(false));
    }

    @Override
    public Completable refreshToken() {

        // tryTokenRefresh turns every login error into ERROR_LOGIN, so this completes normally
        // even when the new login fails.
        return tryTokenRefresh()
                .compose(defaultThreads())
                .ignoreElement();
    }

    @Override
    public Single<User> reloadUser() {

        // Emits currentUser after the new login attempt; if the login fails, this is the user that
        // was already held.
        return tryTokenRefresh()
                .compose(defaultThreads());
    }

    @Override
    public Single<User> getUser() {
        log("getUser");

        return Single
                .defer(() -> {
                    Log.e(TAG, "getUser: " + Thread.currentThread().getName());
                    // A restored or cached user is returned as is, and only an empty user triggers
                    // a restore or a new login.
                    if (currentUser.isEmpty()) {
                        log("User is empty");

                        if (currentUser.getToken() != null && currentUser.getToken().length() > 0) {
                            log("User has token");
                            // currentUser is still empty here, so tryTokenRefresh throws, resolves
                            // to ERROR_LOGIN, sets the state to false and emits that empty user.
                            return tryTokenRefresh();
                        } else {
                            log("Restoring user state");
                            // tryTokenRefresh reads currentUser when it is built, so it is built
                            // inside flatMap after restoreState has set the field. If nothing was
                            // saved, restoreState yields an empty user and the new login then
                            // fails as above.
                            return restoreState()
                                    .flatMap(user -> tryTokenRefresh());
                        }
                    } else {
                        log("User found");
                        return Single.just(currentUser);
                    }
                })
                .compose(defaultThreads())
                .map(user ->
                {
                    Log.e(TAG, "getUserMap: " + Thread.currentThread().getName());
                    return user;
                });
    }

    @Override
    public User getUserStat() {
        // A synchronous snapshot for callers that cannot subscribe; nothing is restored or
        // refreshed.
        return currentUser != null ? currentUser : User.empty();
    }

    @Override
    public Completable updateUser(User user) {

        // Not composed with defaultThreads, so setCurrentUser runs on the subscribing thread,
        // while saveState applies its own schedulers.
        return Completable
                .defer(() -> {
                    setCurrentUser(user);
                    return saveState();
                });
    }

    @Override
    public Flowable<Boolean> bindSessionState() {
        log("bindSessionState");

        // Example: a held value of false followed by false and then true passes
        // distinctUntilChanged as false, true, and after skip(1) only true reaches the subscriber.
        return isLoggedIn
                .compose(defaultProcessor())
                .distinctUntilChanged()
                .skip(1);
    }


    @Override
    public String getToken() {

        return currentUser.getToken();
    }

    @Override
    public Completable setTemporaryProfile(User user) {

        return Completable
                .defer(() -> {
                    temporaryProfile = user;
                    return Completable.complete();
                })
                .compose(defaultThreadsCompletable());
    }

    @Override
    public Single<User> getTemporaryProfile() {

        return Single
                .defer(() -> {
                    if (temporaryProfile.isEmpty()) {
                        // An empty temporary profile falls back to the real user, with getUser's
                        // restore and login steps.
                        return getUser();
                    } else {
                        return Single.just(temporaryProfile);
                    }
                })
                .compose(defaultThreads());

    }

    @Override
    public Single<ResponseStatus> updateAccount(User user) {

        // checkStatus runs first, so BAD_TOKEN aborts the chain before any local state is touched.
        return apiManager.updateProfile(user)
                .compose(defaultThreads())
                .flatMap(this::checkStatus)
                .flatMap(result -> {

                    if (result == ResponseStatus.SUCCESS) {
                        // The server-side profile is merged with the held password and Facebook
                        // token; for a Facebook user the password is null, so fillUpUser keeps the
                        // Facebook type and token.
                        setCurrentUser(fillUpUser(user, currentUser.getPassword(), currentUser.getFBCreationToken()));
                        return saveState()
                                .toSingle(() -> result);
                    } else {
                        return Single.just(result);
                    }
                })
                .map(result -> {
                    Log.e(TAG, new Gson().toJson(result));
                    return result;
                });

    }

    @Override
    public Single<ResponseStatus> changePassword(String newPassword) {

        return Single
                .just(newPassword)
                .compose(defaultThreads())
                .flatMap(password -> {
                    Log.e(TAG, "changePassword: " + Thread.currentThread().getName());
                    // This is the same object as currentUser, not a copy, so the new password is
                    // visible everywhere until it is put back.
                    final User user = currentUser;
                    final String oldPassword = user.getPassword();
                    user.setPassword(newPassword);
                    return apiManager.changePassword(user)
                            .doOnSuccess(status -> {
                                if (!status.equals(ResponseStatus.SUCCESS)) {
                                    // Any non-success status or any error restores the old
                                    // password on that shared object.
                                    user.setPassword(oldPassword);
                                }
                            })
                            .doOnError(error -> user.setPassword(oldPassword));
                })
                .compose(defaultThreads())
                .flatMap(status -> {
                    if (status.equals(ResponseStatus.SUCCESS)) {
                        // A failed save is printed and ignored, so the caller still gets SUCCESS
                        // once the server has accepted the change.
                        return saveState()
                                .onErrorResumeNext(error -> {
                                    error.printStackTrace();
                                    return Completable.complete();
                                })
                                .toSingle(() -> ResponseStatus.SUCCESS);
                    } else {
                        return Single.just(status);
                    }
                })
                .map(result -> {
                    // Every status other than SUCCESS is reported as UNKNOWN_ERROR.
                    switch (result) {

                        case SUCCESS:
                            return ResponseStatus.SUCCESS;

                        default:
                            return ResponseStatus.UNKNOWN_ERROR;
                    }
                });
    }


    @Override
    public Single<ResponseStatus> linkWithStepIn(String StepInToken) {

        return apiManager.linkWithStepinAccount(StepInToken)
                .compose(defaultThreads())
                .flatMap(this::checkStatus)
                .map(status -> {

                    switch (status) {

                        case SUCCESS:
                            return status;

                        default:
                            return ResponseStatus.UNKNOWN_ERROR;
                    }
                })
                .flatMap(status -> {

                    if (status == ResponseStatus.SUCCESS) {
                        // A successful link triggers a new login so that currentUser picks up the
                        // linked profile; the status passes through unchanged.
                        return reloadUser()
                                .map(user -> status);
                    } else {
                        return Single.just(status);
                    }
                });
    }


    @Override
    public Single<ResponseStatus> unlinkStepIn() {

        // Unlike linking, no reload follows, so currentUser keeps its linked data until the next
        // login.
        return apiManager.unlinkWithStepinAccount()
                .compose(defaultThreads())
                .flatMap(this::checkStatus)
                .map(status -> {

                    switch (status) {

                        case SUCCESS:
                            return status;

                        default:
                            return ResponseStatus.UNKNOWN_ERROR;
                    }
                });
    }


    @Override
    public Single<ResponseStatus> forgotPassword(String email) {

        // No checkStatus here, so a BAD_TOKEN result becomes UNKNOWN_ERROR without the
        // unauthorized handling.
        return apiManager.forgotPassword(email)
                .compose(defaultThreads())
                .map(result -> {

                    switch (result) {

                        case SUCCESS:
                            return ResponseStatus.SUCCESS;

                        default:
                            return ResponseStatus.UNKNOWN_ERROR;
                    }
                });
    }

    private SingleSource<? extends ResponseStatus> processLoginStatus(String password,
                                                                     String fbToken,
                                                                     Account account) {

        // Called from within flatMap, so the non-deferred branches change state as soon as the API
        // result arrives.
        switch (account.getStatus()) {

            case LOGGED:
            case SUCCESS:
            case NEED_TO_REVALIDATE_CGU:

                account.setStatus(ResponseStatus.SUCCESS);

                // The token is stored before the profile request is built, so getToken already
                // returns it when apiManager.getUser runs.
                updateToken(account.getToken());

                return Single
                        .just(account)
                        .flatMap(account1 -> apiManager.getUser())
                        .doOnSuccess(userProfile -> {
                            setCurrentUser(fillUpUser(userProfile, password, fbToken));
                            // the account's favourites and course, which the screens read locally
                            ConnectionManager.savePreferencesLocal(new JSONObject(userProfile.getUserPreferences().getUserPreferencesString()));

                            // Set before saveState, so a failed save still leaves the session
                            // marked as logged in.
                            updateState(true);

                        })
                        .flatMapCompletable(userAccount -> saveState())
                        .andThen(getUser())
                        .map(user -> {

                            // Example: a user with status CREATE maps to NEED_TO_CREATE_ACCOUNT;
                            // any other status falls out of the switch to SUCCESS; a null or empty
                            // user gives LOGGED.
                            if (user != null && !user.isEmpty()) {
                                switch (user.getStatus()) {

                                    case CREATE:
                                    case NEED_USER_INFO:
                                    case NEED_BRAND_INFO:
                                    case UNKNOWN:
                                        return ResponseStatus.NEED_TO_CREATE_ACCOUNT;
                                }

                            } else {
                                return ResponseStatus.LOGGED;
                            }

                            return ResponseStatus.SUCCESS;
                        });

            case INVALID_LOGIN_OR_PWD:
            case ERROR_LOGIN:
            case INVALID_FB_TOKEN:

                updateState(false);
                // All three credential failures are reported to the caller as one status.
                return Single.just(ResponseStatus.INVALID_LOGIN_OR_PWD);

            case NEED_TO_CREATE_ACCOUNT:

                return Single.defer(() -> {
                    updateState(false);

                    // The token is kept on the current user for account creation; for a Facebook
                    // login, the creation email is also stored and the user becomes the Facebook
                    // type.
                    updateToken(account.getToken());

                    if (fbToken != null && fbToken.length() > 0) {
                        updateCreationEmail(account.getCreationEmail());
                    }
                    return Single.just(ResponseStatus.NEED_TO_CREATE_ACCOUNT);
                });
            default:
                // Any status not listed above logs the session out and collapses to UNKNOWN_ERROR.
                updateState(false);

                return Single.just(ResponseStatus.UNKNOWN_ERROR);
        }
    }


    private SingleSource<ResponseStatus> checkStatus(ResponseStatus result) {
        return Single
                .just(result)
                .flatMap(status -> {
                    switch (status) {

                        case BAD_TOKEN:
                            // Session expired: notify the error handler and abort the chain
                            return Single.defer(() -> {
                                App.getApplication()
                                        .getErrorHandler()
                                        .onUnAuthorized();

                                // The exception ends the caller's chain in onError after the
                                // handler has run.
                                throw new CancellationException();
                            });

                        default:
                            return Single.just(status);
                    }
                });
    }


    private Single<User> tryTokenRefresh() {
        log("tryTokenRefresh");
        // currentUser is captured when this Single is built, not at subscription.
        return Single
                .just(currentUser)
                .flatMap(user -> {

                    if (user.isEmpty()) {
                        throw new NullPointerException("User is empty");
                    } else {
                        return login(user);
                    }
                })
                .onErrorResumeNext(error -> {
                    // Catches every failure, including the empty-user exception, so callers always
                    // receive a User.
                    updateState(false);

                    return Single.just(ResponseStatus.ERROR_LOGIN);
                })
                .map(status -> currentUser);
    }


    private void updateState(boolean isLogged) {

        log("updateState:" + isLogged);

        isLoggedIn.onNext(isLogged);
    }


    private User fillUpUser(User user, String password, String fbToken) {

        // Example: a password "x" yields a mail user holding "x", and the Facebook token is
        // ignored; a null password yields a Facebook user with the given token. Both are marked
        // ready for auto-login.
        User fullUser = user.fillUp();

        if (password != null) {
            fullUser.setPassword(password);
            fullUser.setTypeMailPassword();
        } else {
            fullUser.setTypeFacebook();
            fullUser.setFBCreationToken(fbToken);
        }

        fullUser.setReadyForAutoLogin(true);

        return fullUser;
    }

    private void setCurrentUser(User user) {
        this.currentUser = user;
    }

    /**
     * Changes the token on the held user in place rather than replacing the user.
     */
    private void updateToken(String token) {

        if (currentUser == null) {
            currentUser = User.empty();
        }

        currentUser.setToken(token);
    }

    private void updateCreationEmail(String email) {

        if (currentUser == null) {
            currentUser = User.empty();
        }

        // currentUser is replaced with the result of fillUp before the mail and type are set on
        // it.
        currentUser = currentUser.fillUp();
        currentUser.setMail(email);
        currentUser.setTypeFacebook();
    }

    private User getUserFromJson(String accountJson) {
        User user = new Gson().fromJson(accountJson, User.class);

        // A null result from Gson becomes a NullPointerException, which processErrorOnAccount
        // treats as nothing saved.
        if (user == null) {
            throw new NullPointerException("Account is null");
        } else {
            return user;
        }
    }

    private Single<String> getUserJsonFromPrefs() {
        String json = App.getAppContext()
                .getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
                .getString(STATE, null);

        // A missing key becomes a NullPointerException, so it takes the same recoverable path as a
        // null parse.
        return json == null ? Single.error(new NullPointerException("State is null")) : Single.just(json);
    }

    /**
     * Any error clears the user and marks the session as logged out. Only NullPointerException
     * recovers, to an empty user; Exceptions.propagate rethrows other errors, wrapping checked
     * ones.
     */
    private Single<User> processErrorOnAccount(Throwable error) {
        return Single
                .defer(() -> {
                    error.printStackTrace();

                    log(error.getLocalizedMessage());

                    currentUser = User.empty();

                    updateState(false);

                    if (error instanceof NullPointerException) {
                        return Single.just(User.empty());
                    } else {
                        throw Exceptions.propagate(error);
                    }
                });
    }

    @Override
    public Single<User> restoreState() {
        log("restoreAccount");

        // The user is parsed before doOnSuccess, so a parse failure never replaces currentUser.
        return Single
                .defer(() -> getUserJsonFromPrefs())
                .compose(defaultThreads())
                .map(AccountsManager.this::getUserFromJson)
                .doOnSuccess(AccountsManager.this::setCurrentUser)
                .onErrorResumeNext(error -> processErrorOnAccount(error));

    }

    @Override
    public Completable saveState() {
        log("saveAccount");

        return Completable
                .defer(() -> {
                    // Inside defer, so the JSON reflects currentUser at subscription, not when
                    // saveState was called.
                    String accountJson = new Gson().toJson(currentUser);

                    // commit writes synchronously and returns false when the write fails, which
                    // turns into an UnknownError on the Completable.
                    final boolean result = App.getAppContext()
                            .getSharedPreferences(STORAGE, Context.MODE_PRIVATE)
                            .edit()
                            .putString(STATE, accountJson)
                            .commit();

                    log("\nSaving result:" + result);

                    return result ? Completable.complete() : Completable.error(new UnknownError("Cannot save state"));
                })
                .compose(defaultThreadsCompletable());
    }

}
