/*
 * Receives an API call's outcome: a parsed success object, or an error code and message.
 */
package se.melterel.goloyalcore.rest;

public interface ResponseCallback<T> {
    void onSuccess(T successObject);
    void onError(int code, String msg);
}
