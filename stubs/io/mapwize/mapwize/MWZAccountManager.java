/*
 * Local stand-in for the Mapwize SDK's MWZAccountManager (not the vendor's code): must be started
 * before MWZApi is used; keeps the application context, through which the venues are read.
 */
package io.mapwize.mapwize;

import android.content.Context;

public class MWZAccountManager {

    private static Context context;

    public static synchronized void start(Context context, String apiKey) {
        MWZAccountManager.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized Context getContext() {
        return context;
    }
}
