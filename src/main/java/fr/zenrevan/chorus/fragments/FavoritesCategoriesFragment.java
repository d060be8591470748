/*
 * Shows the user's favorite categories as a list of rows built from the stored preferences, and
 * opens a shop chooser when a row is tapped. The account manager and the provider come from the
 * host when the context implements the provider interface. Otherwise onAttach builds a local
 * manager backed by the app's account and session managers, and getProvider hands out a provider
 * whose UI callbacks do nothing. onViewCreated loads the last user state to build the list,
 * onResume reloads the user once that list exists, and onSubmit saves the user and finishes the
 * process.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.activities.starting.ChooseFavoritesShopsActivity;
import fr.zenrevan.chorus.activities.starting.CreateAccountActivity;
import fr.zenrevan.chorus.adapters.FavoritesCategoriesAdapter;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.exceptions.UnknownOrUnhandleException;
import fr.zenrevan.chorus.network.interfaces.ICreateAccount;
import fr.zenrevan.chorus.network.interfaces.ICreateAccountManagerProvider;
import fr.zenrevan.chorus.network.model.ResponseStatus;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class FavoritesCategoriesFragment extends AbstractFragment implements View.OnClickListener,
        CreateAccountActivity.ICreateAccountChild {

    private static final String TAG = "FavoritesCategoriesFragment";
    /**
     * Set only when the host context implements the provider interface, and null otherwise.
     */
    private ICreateAccountManagerProvider mCreateAccount;
    /**
     * Set only when the host is not a provider, so after a single onAttach exactly one of these
     * two fields is non-null.
     */
    private ICreateAccount mCreateAccountManager;
    /**
     * Created by the first load in onViewCreated; onResume uses its nullness to tell whether that
     * load has finished.
     */
    private FavoritesCategoriesAdapter mFavoritesCategoriesAdapter;
    private LinearLayout fragmentLayout;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ICreateAccountManagerProvider) {
            mCreateAccount = (ICreateAccountManagerProvider) context;
        } else {
            // Local manager used when there is no host provider: it reads and reloads the user
            // from the session manager and saves through the app's account manager.
            mCreateAccountManager = new ICreateAccount() {
                @Override
                public Single<ResponseStatus> createAccount(User user) {
                    // Account creation is not supported here, so this always reports UNKNOWN_ERROR
                    // without making any call.
                    return Single.just(ResponseStatus.UNKNOWN_ERROR);
                }

                @Override
                public Completable updateAccount(User user) {
                    return App.getApplication().getAccountManager()
                            .updateAccount(user)
                            .flatMapCompletable(status -> {
                                switch (status) {
                                    case SUCCESS:
                                        return Completable.complete();
                                    case MISSING_PHONE_OR_EMAIL:
                                    case EMAIL_ALREADY_EXIST:
                                    case LOGIN_ALREADY_EXIST:
                                    case MOBILE_ALREADY_EXIST:
                                    case INCORRECT_MOBILE_FORMAT:
                                        return Completable.complete();
                                    default:
                                        throw new UnknownOrUnhandleException("othre unhandle response status");
                                }
                            });
                }

                @Override
                public Single<User> getLastState() {
                    return App.getApplication().getSessionManager()
                            .getUser();
                }

                @Override
                public Completable setLastState(User user) {
                    // Saving the last state means saving the account, so each call goes through
                    // updateAccount and its status mapping.
                    return updateAccount(user);
                }

                @Override
                public Single<Boolean> hasUnfinishedStates() {
                    return Single.just(false);
                }

                @Override
                public Completable finish() {
                    return Completable.complete();
                }

                @Override
                public Flowable<Boolean> bindToFormValidation() {
                    return Flowable.just(true);
                }

                @Override
                public Single<User> reloadUser() {
                    return App.getApplication().getSessionManager()
                            .reloadUser();
                }

                // Form validation is ignored here; bindToFormValidation already reports the form
                // as always valid.
                @Override
                public void setFormValidation(boolean isValid) {

                }
            };
        }
    }

    /**
     * Prefers the local manager and otherwise asks the host provider, so it needs onAttach to have
     * run, since before that both fields are null.
     */
    private ICreateAccount getManager() {
        return mCreateAccountManager == null
                ? mCreateAccount.getCreateAccountManager()
                : mCreateAccountManager;
    }

    private ICreateAccountManagerProvider getProvider() {
        // Without a host provider, each call creates a new provider that returns the local manager
        // and ignores every UI request, so progress, step changes and finishProcess do nothing.
        return mCreateAccount != null ? mCreateAccount : new ICreateAccountManagerProvider() {
            @Override
            public ICreateAccount getCreateAccountManager() {
                return mCreateAccountManager;
            }

            @Override
            public void finishProcess() {

            }

            @Override
            public void showProgress() {

            }

            @Override
            public void hideProgress() {

            }

            @Override
            public void showAccountCreateStep() {

            }

            @Override
            public void showChooseBrandStep() {

            }
        };
    }

    /**
     * Rebuilds the layout from scratch: existing children are removed first so repeated calls from
     * onResume do not stack duplicate rows, and each row is created fresh by passing a null
     * convertView.
     */
    private void constructList(LinearLayout layout) {
        int count = mFavoritesCategoriesAdapter.getCount();
        layout.removeAllViews();
        View v;
        for (int i = 0; i < count; i++) {
            v = mFavoritesCategoriesAdapter.getView(i, null, layout);
            // The first row gets no click listener, so only rows from index 1 on open the shop
            // chooser; with a count of 3, rows 1 and 2 are clickable.
            if (i > 0) {
                v.setOnClickListener(this);
            }
            layout.addView(v);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root is cast to LinearLayout because constructList adds the rows directly to it.
        fragmentLayout = (LinearLayout) inflater.inflate(R.layout.fragment_favorites_categories, container, false);

        return fragmentLayout;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter and the rows are built only after the last user state arrives on the main
        // thread; until then fragmentLayout stays empty.
        getManager()
                .getLastState()
                .map(User::getUserPreferences)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        preferences -> {
                            mFavoritesCategoriesAdapter = new FavoritesCategoriesAdapter(getContext());
                            mFavoritesCategoriesAdapter.updateContentFromPreference(preferences.getFavoriteShops());
                            constructList(fragmentLayout);
                        },
                        RxException::propagate);
        // Marks the form valid at once, without waiting for the asynchronous load above.
        getManager().setFormValidation(true);
    }

    @Override
    public void onResume() {
        // Skips the reload until onViewCreated's load has created the adapter, so a resume that
        // comes before that load finishes does no reload.
        if (mFavoritesCategoriesAdapter != null) {
            // Progress is hidden on both the success and the error path below, so each
            // showProgress here is paired with a hideProgress.
            getProvider().showProgress();
            getManager()
                    .reloadUser()
                    .compose(bindToLifecycle())
                    .map(User::getUserPreferences)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            preferences -> {
                                mFavoritesCategoriesAdapter.updateContentFromPreference(preferences.getFavoriteShops());
                                constructList(fragmentLayout);
                                getProvider().hideProgress();
                            },
                            throwable -> {
                                getProvider().hideProgress();
                                RxException.propagate(throwable);
                            });
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Gives the tapped row a short flash: gray now, transparent again 200 ms later.
        v.setBackgroundColor(getResources().getColor(
                R.color.cell_gray));
        v.postDelayed(
                () -> v.setBackgroundColor(getResources().getColor(
                        android.R.color.transparent)),
                200);
        getManager().getLastState()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    Intent intent = new Intent(getContext(), ChooseFavoritesShopsActivity.class);
                    // The category id comes from the tapped row's tag, and the user's token is
                    // passed along with it.
                    intent.putExtra("catId", (String) v.getTag());
                    intent.putExtra("tokenData", user.getToken());
                    if (getActivity() != null) {
                        // Started from the activity, so request ChooseFavoritesShopsActivity.REQUEST_CODE comes back to the activity's
                        // onActivityResult, not to this fragment.
                        getActivity().startActivityForResult(intent, ChooseFavoritesShopsActivity.REQUEST_CODE);
                    }

                }, RxException::propagate);
    }

    @Override
    public void onSubmit() {
        // Reads the current user state and saves it; doFinally hides progress whether the save
        // completes or fails, and only a completed save shows the success toast and finishes the
        // process.
        getManager().getLastState()
                .compose(bindToLifecycle())
                .flatMapCompletable(user -> getManager().updateAccount(user))
                .doFinally(() -> getProvider().hideProgress())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    Toast.makeText(getActivity(), R.string.update_succeeded, Toast.LENGTH_SHORT).show();
                    getProvider().finishProcess();
                }, RxException::propagate);
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed and sends the flow to the account-creation step; with no host
        // provider this does nothing but still returns true.
        getProvider().showAccountCreateStep();
        return true;
    }

    @Override
    public int getStep() {
        return 2;
    }

    @Override
    public int getTitle() {
        return R.string.nd_my_favorites_brands;
    }

    @Override
    public boolean isMandatoryLabelVisible() {
        return false;
    }
}
