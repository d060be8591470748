package fr.zenrevan.chorus.stepin;

public interface IStepinLogin {

    /**
     * Called with the email returned by the StepIn app.
     * @param login : email returned by the StepIn app
     * @param stepinHandler : callback to answer with
     */
    public void onLink(String login, IStepinLogin stepinHandler);

    /**
     * @param registered : true if the StepIn account was successfully linked
     */
    public void onResult(boolean registered);

    public void onError(boolean unregistered_user);

}
