package fr.zenrevan.chorus.interfaces;

import android.support.v4.app.Fragment;

/**
 * Registered through IObservableFragment.setOnFragmentViewInitializedListener.
 */
public interface OnFragmentViewInitializedListener {
    /**
     * Notify the activity that a fragment's view has been inflated
     * @param f the fragment whose view has been initialized
     */
    void onFragmentViewInitialized(Fragment f);
}
