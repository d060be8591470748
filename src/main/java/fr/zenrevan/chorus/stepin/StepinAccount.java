/*
 * Reports how the device and user stand with StepIn as one of four MODE values, recomputed on each
 * getState call; the remaining public methods are the operations on that account.
 */
package fr.zenrevan.chorus.stepin;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.model.User;

/**
 * Class used for StepIn account manipulation.
 */
public class StepinAccount {

    /**
     * Holds NO_APP until the first getState call replaces it.
     */
    private MODE currentState = MODE.NO_APP;

    public enum MODE {
        NO_APP,
        LOGOUT,
        DISCONNECTED,
        CONNECTED
    }

    public interface StepinAccountListener<T> {
        public void onSuccess(T result);
        public void onError(String msg);
    }




    public StepinAccount(User user) {
    }

    /**
     * Helper method that checks the device for a StepIn compatible app.
     */
    private boolean hasStepinApplication() {
        return App.getApplication().isStepinInstalledOnDevice();
    }




    /**
     * Recomputes before returning, so the mode follows the app being installed or removed between
     * calls.
     */
    public MODE getState() {
        invalidateMode();
        return currentState;
    }



    private void invalidateMode() {
        // No StepIn app gives NO_APP; otherwise a linked account gives CONNECTED, a not-logged-in
        // app gives LOGOUT, and anything else gives DISCONNECTED.
        currentState = hasStepinApplication() ?
                                    isAccountLinked() ?   MODE.CONNECTED :
                                                          isStepinNotLoggedIn() ?   MODE.LOGOUT :
                                                                                    MODE.DISCONNECTED :
                                                          MODE.NO_APP;
    }

    private boolean isAccountLinked() {
       return false;
    }

    private boolean isStepinNotLoggedIn() {
        return false;
    }


    public void dicsonnect() {

    }

    public int getSteps() {
        return 0;
    }

    public void linkAccount() {

    }

    public void showPermissionDialog() {

    }

}
