/*
 * Queries the StepIn app by broadcast and handles its reply, which carries an email used to link
 * the account. checkStepinAccount sends the query and arms a shared timeout. onReceive, registered
 * through getIntentFilter's action, cancels that timeout, reads the email and hands it to the
 * IStepinLogin member together with a handler the member answers through.
 */
package fr.zenrevan.chorus.stepin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.model.ResponseStatus;

/**
 * Asynchronous calls to the StepIn app.
 * The response carries the email in the "result" extra.
 */

public class StepinReceiver extends BroadcastReceiver {
    private static final String TAG = "StepinReceiver";
    public static final String ACTION = "fr.zenrevan.chorus.STEPIN";
    public static final String STEPIN_ACTION = "com.cosm.stepin.CHECK_EMAIL";
    /**
     * Delay in milliseconds for postDelayed, so 10000 gives the app ten seconds to answer.
     */
    private static long TIMEOUT = 10000;
    /**
     * Static so that onReceive on any receiver instance can cancel the timeout armed by
     * checkStepinAccount; created lazily on the Looper of the thread that first calls
     * checkStepinAccount.
     */
    private static Handler timeoutHandler;

    IStepinLogin member;

    public static void checkStepinAccount(Context context, final IStepinTimeout callback) {
        Log.e(TAG, "Sending request");
        Intent intent = new Intent();
        intent.setAction(StepinReceiver.STEPIN_ACTION);
        // Tells the StepIn app which action to broadcast its answer on, matching the filter from
        // getIntentFilter.
        intent.putExtra("action", ACTION);
        context.sendBroadcast(intent);

        if(timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Drops a timeout still pending from an earlier request, so only the latest request can
        // reach onTimeout.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                callback.onTimeout();
            }
        }, TIMEOUT);
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(StepinReceiver.ACTION);
        return intentFilter;
    }

    public StepinReceiver(IStepinLogin member) {
        this.member = member;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cancels the pending timeout first, so onTimeout cannot fire after an answer has arrived.
        timeoutHandler.removeCallbacksAndMessages(null);
        Log.e(TAG, "Receive response");
        // Null when the answer has no result extra; it is still passed to onLink.
        final String email = getIntentResult(intent);
        Log.e(TAG, "Response: " + email);
        // member answers through this handler: onResult(true) with a non-empty email asks the
        // server to link it and reports whether the status was SUCCESS, onResult(false) reports
        // false at once, and calling onLink on it reports onError(false).
        this.member.onLink(email, new IStepinLogin() {
            @Override
            public void onLink(String login, IStepinLogin stepinHandler) {
                StepinReceiver.this.member.onError(false);
            }

            @Override
            public void onResult(boolean registered) {
                if (registered) {
                    // With no email nothing is sent and member.onResult is not called.
                    if (email == null || email.isEmpty()) {
                        return;
                    }

                    // Errors from this call go to RxException.propagate, not to member.
                    App.getApplication().getAccountManager()
                            .linkWithStepIn(email)
                            .subscribe(status -> {
                                boolean isSuccess = status == ResponseStatus.SUCCESS;
                                member.onResult(isSuccess);
                            }, RxException::propagate);
                } else {
                    member.onResult(false);
                }
            }

            @Override
            public void onError(boolean unregistered_user) {
            }
        });

    }

    private String getIntentResult(Intent intent) {
        return intent.getStringExtra("result");
    }
}
