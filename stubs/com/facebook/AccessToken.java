/*
 * Local stand-in for the Facebook SDK's AccessToken (not the vendor's code): the token string
 * that a login hands to the app.
 */
package com.facebook;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
