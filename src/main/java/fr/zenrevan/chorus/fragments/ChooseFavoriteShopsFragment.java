/*
 * Shows a grid of shops for the category passed as the "catId" argument and lets the user change
 * which ones are favorites. On view creation it fetches the user preferences, stores them through
 * setPreferences, reads them back with getPreferences and loads them into the grid adapter. The
 * grid only accepts item taps once that load has finished. onClick applies the adapter's pending
 * shop changes to the stored preferences, saves them, and then calls saveToServer. saveToServer
 * pushes them with updateUserPreferences and closes the host activity on success. showProgress and
 * hideProgress always pair the progress bar with locking and unlocking the host's save button.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.adapters.FavoritesShopsGridAdapter;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.interfaces.IPreferencesManagerProvider;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.List;
import java.util.concurrent.CancellationException;

public class ChooseFavoriteShopsFragment extends AbstractFragment implements View.OnClickListener {
    private static final String TAG = "ChooseFavoriteShopsFragment";

    private GridView mGridView;
    private FavoritesShopsGridAdapter mFavoritesBrandsGridAdapter;
    private SmoothProgressBar mProgressBar;
    private String categoryId;
    private IPreferencesManagerProvider mPreferencesManager;

    /**
     * Every other method reaches the preferences manager and the save-button lock through the host
     * context. A host that does not implement IPreferencesManagerProvider fails here with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof IPreferencesManagerProvider)) {
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Non_logge_choix_marques, null);
            throw new RuntimeException("Parent context must implement IPreferencesManagerProvider");
        } else {
            mPreferencesManager = (IPreferencesManagerProvider) context;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_choose_brands, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGridView = findViewById(R.id.grid_view);

        // The arguments bundle is assumed to be present, which the ConstantConditions suppression
        // covers. A missing "catId" key yields null, and that null is handed to the adapter.
        categoryId = getArguments().getString("catId");
        mFavoritesBrandsGridAdapter = new FavoritesShopsGridAdapter(categoryId, getActivity());
        mGridView.setAdapter(mFavoritesBrandsGridAdapter);

        mProgressBar = findViewById(android.R.id.progress);
        mProgressBar.setSmoothProgressDrawableColor(SharedPreferencesStorage.getCenter().getMainColor());
        // The save button stays locked and the bar stays visible until the load chain below
        // completes, or until an error is propagated.
        showProgress();

        // The fetched preferences are first written with setPreferences and then re-read with
        // getPreferences, so the adapter sees the stored copy. The item click listener is attached
        // only on completion, so taps made before the data arrives are ignored.
        mPreferencesManager.getPreferencesManager().getUserPreferences()
                .compose(bindToLifecycle())
                .flatMapCompletable(mPreferencesManager.getPreferencesManager()::setPreferences)
                .andThen(mPreferencesManager.getPreferencesManager().getPreferences())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMapCompletable(preferences -> {
                    mFavoritesBrandsGridAdapter.updateContentFromPreferences(preferences);
                    return Completable.complete();
                })
                .subscribe(
                        () -> {
                            hideProgress();
                            mGridView.setOnItemClickListener(mFavoritesBrandsGridAdapter);
                        },
                        RxException::propagate);

        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Mon_Compte_choix_marques, null);

    }

    /**
     * Reads the adapter's pending changes, merges them into the current preferences and stores the
     * result. On success it chains into saveToServer. On error the progress is hidden before the
     * error is propagated, which releases the save button again.
     */
    @Override
    public void onClick(View view) {
        showProgress();

        // The pair is captured once at click time; its first and second lists go to
        // setFavoriteShopsChanges in that order.
        final Pair<List<Integer>, List<Integer>> shopsChanges = mFavoritesBrandsGridAdapter.getShopsChanges();
        mPreferencesManager.getPreferencesManager().getPreferences()
                .map(preferences -> {
                    preferences.setFavoriteShopsChanges(shopsChanges.first, shopsChanges.second);
                    return preferences;
                })
                .flatMapCompletable(mPreferencesManager.getPreferencesManager()::setPreferences)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> hideProgress())
                .subscribe(
                        this::saveToServer,
                        RxException::propagate);

    }

    private void showProgress() {
        mPreferencesManager.lockSaveButton();

        mProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        mPreferencesManager.unlockSaveButton();

        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Other errors hide the progress and show a generic message. A CancellationException skips
     * both, leaving the progress state as it was. On success the user gets a confirmation toast
     * and the host activity is finished.
     */
    public void saveToServer() {
        mPreferencesManager.getPreferencesManager().updateUserPreferences()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> {
                    if (!(e instanceof CancellationException)) {
                        hideProgress();

                        Toast.makeText(getContext(), R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                    }
                })
                .subscribe(
                        () -> {
                            Toast.makeText(getActivity(), R.string.settings_saved, Toast.LENGTH_SHORT).show();

                            hideProgress();
                            getActivity().finish();
                        },
                        RxException::propagate);
    }
}
