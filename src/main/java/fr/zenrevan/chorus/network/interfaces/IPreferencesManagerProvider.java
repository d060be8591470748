/*
 * Supplies the preferences manager and lets callers lock or unlock saving.
 */
package fr.zenrevan.chorus.network.interfaces;

public interface IPreferencesManagerProvider {

    IPreferences getPreferencesManager();

    void lockSaveButton();

    void unlockSaveButton();
}
