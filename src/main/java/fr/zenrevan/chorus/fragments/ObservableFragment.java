/*
 * Holds a flag telling whether the fragment's view is set up, and calls one registered listener
 * when the flag is set to true. The setter must run on the main thread and throws
 * IllegalStateException otherwise. Setting false only clears the flag, and a listener registered
 * after the flag is already true gets no call.
 */
package fr.zenrevan.chorus.fragments;

import android.os.Looper;
import android.support.v4.app.Fragment;

import fr.zenrevan.chorus.interfaces.IObservableFragment;
import fr.zenrevan.chorus.interfaces.OnFragmentViewInitializedListener;

public class ObservableFragment extends Fragment implements IObservableFragment
{
    private boolean                     mViewInitialized;

    /**
     * Only one listener is kept; a new registration replaces the previous one.
     */
    private OnFragmentViewInitializedListener mOnViewInitializedListener;

    @Override
    public boolean isFragmentViewInitialized()
    {
        return (mViewInitialized);
    }

    @Override
    public void setFragmentViewInitialized(final boolean fragmentViewInitialized)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Must be invoked from the UI thread.");
        }

        mViewInitialized = fragmentViewInitialized;
        if (fragmentViewInitialized)
        {
            if (mOnViewInitializedListener != null)
            {
                mOnViewInitializedListener.onFragmentViewInitialized(this);
            }
        }
    }

    @Override
    public void setOnFragmentViewInitializedListener(final OnFragmentViewInitializedListener onViewInitializedListener)
    {
        mOnViewInitializedListener = onViewInitializedListener;
    }
}
