/*
 * Declares a pair of calls that save and then restore action bar state.
 */
package fr.zenrevan.chorus.interfaces;

public interface ActionBarActivity {
    void saveActionBarState();
    void restoreActionBarState();
}
