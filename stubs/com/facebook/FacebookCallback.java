/*
 * Local stand-in for the Facebook SDK's FacebookCallback (not the vendor's code): the result of a
 * login, as the app's OpeningActivity receives it.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
