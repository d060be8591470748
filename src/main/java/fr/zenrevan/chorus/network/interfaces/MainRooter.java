/*
 * Navigation entry points to each top-level screen, plus showOther, which takes a string code.
 */
package fr.zenrevan.chorus.network.interfaces;

public interface MainRooter {

    void showOpeningScreen();

    void showLoginScreen();

    void showCreateAccountScreen();

    void showSplashScreen();

    void showHome();

    void showOther(String code);
}
