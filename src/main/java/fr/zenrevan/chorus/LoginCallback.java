/*
 * Outcomes a login flow reports: success with a complete user, or one of several failure and
 * follow-up cases.
 */
package fr.zenrevan.chorus;

public interface LoginCallback {
	public void onUserIsLoggedAndComplete();
	
	public void onNeedCompleteUser();
	public void onLoginCancelled();
	public void onLoginError();
	public void onNoConnection();
	public void onBadUserParams();
	public void onNewUserNeedCreationConfirmation();
	public void onLoginFailure();
}
