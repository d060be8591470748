package fr.zenrevan.chorus.network;

import android.content.Context;

import com.google.gson.Gson;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.exceptions.UnknownOrUnhandleException;
import fr.zenrevan.chorus.network.interfaces.ICreateAccount;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.processors.BehaviorProcessor;

/**
 * The account being created, kept between the two steps (and across restarts) as a draft user in
 * the shared preferences: step 1 registers it (or updates an account the server asks to complete)
 * and the draft moves to NEED_BRAND_INFO; step 2 saves the favourite brands and it becomes
 * COMPLETE; finish() drops the draft. Calls on the draft's account use the draft's token.
 */
public class CreateAccountManager extends RxManager implements ICreateAccount {

    private static final String STORAGE = "CreateAccountManagerStorage";
    private static final String STATE = "CreateAccountManagerSTATE";

    private final ApiManager apiManager;

    private final BehaviorProcessor<Boolean> formValidation = BehaviorProcessor.createDefault(false);

    private User draft;

    public CreateAccountManager() {
        apiManager = new ApiManager(() -> draft != null ? draft.getToken() : null);
    }

    /**
     * Starts the creation from a user the server knows but whose account is to complete (a new
     * Facebook login, or a stored user whose account status is CREATE).
     */
    public Completable setUserForAccountCreation(User user) {
        return setLastState(user);
    }

    @Override
    public Single<ResponseStatus> createAccount(User user) {
        return setLastState(user)
                .andThen(apiManager.registerUser(user))
                .compose(defaultThreads())
                .flatMap(registered -> {
                    ResponseStatus status = registered.getResponseStatus();
                    if (status == ResponseStatus.SUCCESS) {
                        user.setToken(registered.getToken());
                        user.setUserID(registered.getUser_id());
                        user.setStatus(User.UserStatus.NEED_BRAND_INFO);
                        return setLastState(user).toSingle(() -> status);
                    }
                    return Single.just(status);
                });
    }

    @Override
    public Completable updateAccount(User formState) {
        return setLastState(formState)
                .andThen(apiManager.updateProfile(formState))
                .compose(defaultThreads())
                .flatMapCompletable(status -> {
                    if (status != ResponseStatus.SUCCESS) {
                        throw new UnknownOrUnhandleException(status.getMessage());
                    }
                    formState.setStatus(formState.getStatus() == User.UserStatus.NEED_BRAND_INFO
                            ? User.UserStatus.COMPLETE : User.UserStatus.NEED_BRAND_INFO);
                    return setLastState(formState);
                });
    }

    @Override
    public Completable finish() {
        return Completable
                .fromAction(() -> {
                    draft = null;
                    getStorage().edit().remove(STATE).commit();
                })
                .compose(defaultThreadsCompletable());
    }

    @Override
    public Completable setLastState(User user) {
        return Completable
                .fromAction(() -> {
                    draft = user;
                    getStorage().edit().putString(STATE, new Gson().toJson(user)).commit();
                })
                .compose(defaultThreadsCompletable());
    }

    /**
     * The draft, or an empty user when no creation is pending.
     */
    @Override
    public Single<User> getLastState() {
        return Single
                .fromCallable(() -> {
                    if (draft == null) {
                        String json = getStorage().getString(STATE, null);
                        if (json != null) {
                            draft = new Gson().fromJson(json, User.class);
                        }
                    }
                    return draft != null ? draft : User.empty();
                })
                .compose(defaultThreads());
    }

    /**
     * Reads the draft's account back from the server (e.g. the brands chosen meanwhile); what only
     * the draft knows (password, login type, creation status) is kept.
     */
    @Override
    public Single<User> reloadUser() {
        return getLastState()
                .flatMap(last -> apiManager.getUser()
                        .flatMap(user -> {
                            user.setPassword(last.getPassword());
                            if (last.isTypeFacebook()) {
                                user.setTypeFacebook();
                                user.setFBCreationToken(last.getFBCreationToken());
                            } else {
                                user.setTypeMailPassword();
                            }
                            user.setStatus(last.getStatus());
                            return setLastState(user).toSingle(() -> user);
                        }))
                .compose(defaultThreads());
    }

    @Override
    public void setFormValidation(boolean isValid) {
        formValidation.onNext(isValid);
    }

    @Override
    public Single<Boolean> hasUnfinishedStates() {
        return Single
                .fromCallable(() -> draft != null || getStorage().contains(STATE))
                .compose(defaultThreads());
    }

    @Override
    public Flowable<Boolean> bindToFormValidation() {
        return formValidation.compose(defaultProcessor());
    }

    private android.content.SharedPreferences getStorage() {
        return App.getAppContext().getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
    }
}
