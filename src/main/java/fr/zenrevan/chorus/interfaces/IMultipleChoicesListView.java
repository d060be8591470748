/*
 * Callbacks marking the start and the end of multiple item selection in a list.
 */
package fr.zenrevan.chorus.interfaces;

public interface IMultipleChoicesListView {

    void onMultipleItemSelectionStart();

    void onMultipleItemSelectionStop();
}
