/*
 * Callbacks a host exposes to account-creation steps: the manager, progress display and step
 * navigation.
 */
package fr.zenrevan.chorus.network.interfaces;

public interface ICreateAccountManagerProvider {
    ICreateAccount getCreateAccountManager();

    void finishProcess();

    void showProgress();

    void hideProgress();

    void showChooseBrandStep();

    void showAccountCreateStep();
}
