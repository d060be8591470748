/*
 * A fragment contract that keeps a view-initialized flag and holds a listener for the moment its
 * view is initialized.
 */
package fr.zenrevan.chorus.interfaces;

public interface IObservableFragment {

    void setFragmentViewInitialized(boolean fragmentViewInitialized);

    boolean isFragmentViewInitialized();

    void setOnFragmentViewInitializedListener(OnFragmentViewInitializedListener listener);
}
