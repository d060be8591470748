/*
 * Hosts a child fragment stack inside one tab. The stack starts with UserAccountFragment in
 * R.id.container, and child screens can push replacements through IFragmentHost. Each replacement
 * goes on the child back stack, so back navigation returns to the previous child. When the tab
 * becomes visible, the current child is told through ITab.onActive.
 */
package fr.zenrevan.chorus.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.interfaces.IFragmentHost;
import fr.zenrevan.chorus.interfaces.ITab;

import io.reactivex.disposables.Disposable;

public class MySpaceContainerFragment extends AbstractFragment implements IFragmentHost {

    private Disposable disposable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof ITab) {
                ((ITab) fragment).onActive();
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Adds the first child only when the container is empty, so a child restored after
        // recreation is not added twice.
        if (getChildFragmentManager().findFragmentById(R.id.container) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.container, new UserAccountFragment(), "container").commit();
        }
    }

    /**
     * Callers can target another container through intoId; the IFragmentHost overload always uses
     * R.id.container.
     */
    public void replaceFragment(int intoId, Fragment fragment) {
        getChildFragmentManager().beginTransaction().replace(intoId, fragment).addToBackStack(null).commit();
    }

    @Override
    public void replaceFragment(Fragment fragment) {
        replaceFragment(R.id.container, fragment);
    }
}
