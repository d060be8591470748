/*
 * Shows toasts for request failures, a lost session and the generic error case, each time moving
 * onto the Android main thread by passing a dummy value through defaultThreads and
 * observeOn(mainThread), then doing the UI work in subscribe. onUnAuthorized also ends the session
 * through the application's session manager.
 */
package fr.zenrevan.chorus.network;

import android.content.Context;
import android.widget.Toast;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

public class ApiErrorManager extends RxManager {

    private final Context context;

    public ApiErrorManager(Context context) {
        this.context = context;
    }

    public void showErrorMessage(Exception e) {

        // A null message shows nothing; the message is read again inside the lambda when the toast
        // is built.
        if (e.getMessage() != null) {
            Single
                    .just("")
                    .compose(defaultThreads())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(str ->
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show());
        }
    }

    public void onUnAuthorized() {

        Single
                .just("")
                .compose(defaultThreads())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(str -> {
                    // The toast is shown before logout is started, and the logout is subscribed to
                    // without any result handling.
                    Toast.makeText(context, R.string.disconnect, Toast.LENGTH_SHORT).show();

                    App.getApplication()
                            .getSessionManager()
                            .logout()
                            .subscribe();
                });
    }

    public void noInternetConnection() {

        // Shows the generic error string resource; this string is not specific to connectivity.
        Single
                .just("")
                .compose(defaultThreads())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(str -> Toast.makeText(
                        context,
                        R.string.generic_error_msg,
                        Toast.LENGTH_SHORT)
                        .show());
    }
}
