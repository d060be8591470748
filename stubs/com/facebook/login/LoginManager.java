/*
 * Local stand-in for the Facebook SDK's LoginManager (not the vendor's code). Facebook login is a
 * sign-in service and is not rebuilt: a login hands over the token set in the system property
 * "facebook.token" (for example -Dfacebook.token=... or System.setProperty in a test); with no
 * such property the login fails with a FacebookException.
 */
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public class LoginManager {

    /** The system property that holds the token the stand-in login hands over. */
    public static final String TOKEN_PROPERTY = "facebook.token";

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        currentAccessToken = null;
    }

    public void logIn(FacebookCallback<LoginResult> callback) {
        String token = System.getProperty(TOKEN_PROPERTY);
        if (token == null || token.isEmpty()) {
            currentAccessToken = null;
            callback.onError(new FacebookException("No Facebook token: system property " + TOKEN_PROPERTY + " is not set"));
            return;
        }
        currentAccessToken = new AccessToken(token);
        callback.onSuccess(new LoginResult(currentAccessToken));
    }
}
