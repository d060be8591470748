/*
 * Local stand-in for the Facebook SDK's FacebookSdk (not the vendor's code). Facebook login is a
 * sign-in service and is not rebuilt: this plain stand-in only keeps the application context.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
