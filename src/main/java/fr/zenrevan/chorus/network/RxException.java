package fr.zenrevan.chorus.network;

import android.util.Log;

import java.util.concurrent.CancellationException;

/**
 * Error consumer that ends the Rx chains of the screens. A CancellationException means the error
 * was already reported to the user (ApiManager shows it through the error handler) or the screen
 * went away; any other error is written to the log with its stack trace.
 */
public class RxException {

    public static void propagate(Throwable error) {
        if (error instanceof CancellationException) {
            Log.d("RxException", "Rx chain cancelled");
        } else {
            Log.e("RxException", "Rx chain error", error);
        }
    }
}
