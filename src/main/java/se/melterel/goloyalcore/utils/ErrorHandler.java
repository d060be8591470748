/*
 * Turns error codes and messages into user-facing reactions: alert dialogs, a session reset, a
 * theme reload or an update screen. handle is the entry point. The static mCurrentError records
 * the code being shown so the same code is not shown twice at once; each dialog's button callbacks
 * clear it again, as does a failed show. Session loss either logs the user out and restarts the
 * main activity, or requests a new anonymous session through the web API and restarts once it
 * arrives.
 */
package se.melterel.goloyalcore.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.UpdateActivity;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.GoPlayActivity;
import se.melterel.goloyalcore.rest.ResponseCallback;

public class ErrorHandler implements GenericAlertDialog.OnDialogFragmentClickListener {

    public interface OnVersionCheckFailListener {
        void onVersionCheckFailed();
    }

    /**
     * Static, so deduplication spans every ErrorHandler instance. -1 means no error is currently
     * shown.
     */
    public static int mCurrentError = -1;
    private OnVersionCheckFailListener mVersionListener;
    private Activity mActivity;
    private GoLoyalCore mGoLoyalCore;


    /**
     * Clears the shared error state without going through a dialog callback.
     */
    public static void reset() {
        mCurrentError = -1;
    }

    public ErrorHandler(Activity activity) {
        this(activity, null);
    }

    public ErrorHandler(Activity activity, OnVersionCheckFailListener listener) {
        this.mActivity = activity;
        this.mGoLoyalCore = GoLoyalCore.getInstance();
        this.mVersionListener = listener;
    }

    public void setOnVersionCheckFailListener(OnVersionCheckFailListener listener) {
        this.mVersionListener = listener;
    }

    public void handle(int error) {
        handle(error, null);
    }

    public void handle(String message) {
        handle(0, message);
    }

    /**
     * Returns silently without an activity, since every reaction needs one for resources or
     * navigation.
     */
    public void handle(int error, String message) {

        if (mActivity == null) {
            return;
        }

        // Code 0 means a message-only error. It is shown directly and skips the deduplication
        // check.
        if (error == 0) {
            launchPopup(message, this);
            return;
        }

        // Only show one error popup at the time
        if (mCurrentError == error) {
            return;
        }

        // Recorded before dispatch, so a second call with the same code during the reaction
        // returns early: calling handle(401) twice shows one dialog.
        mCurrentError = error;

        switch (error) {
            case Constants.ERR_OLD_THEME:

                //If not GoPlay show the default error
                if (!GoLoyalCore.getInstance().getProperties().isGoPlay()) {
                    launchPopup(getString(R.string.error_default), this);
                    return;
                }

                // Marks the theme as not loaded and reopens GoPlayActivity with login skipped;
                // FLAG_ACTIVITY_CLEAR_TOP drops any activities above an existing instance. No
                // dialog is shown, so the code is cleared right away.
                GoPlay.getInstance().setThemeLoaded(false);
                Intent intent = new Intent(mActivity, GoPlayActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("arg_skip_login", true);
                mActivity.startActivity(intent);

                mCurrentError = -1;
                return;
            case Constants.ERR_UNAUTHORIZED:
                handleSessionLost();
                return;
            case Constants.ERR_CONNECTION_FAILURE:
                launchPopup(getString(R.string.error_connection), this);
                return;
            case Constants.ERR_NO_INTERNET:
                launchPopup(getString(R.string.error_no_internet), this);
                return;
            case Constants.ERR_NEED_TO_UPDATE_APP:

                // A registered listener takes over the outdated-version case; otherwise
                // UpdateActivity is started.
                if(mVersionListener != null) {
                    mVersionListener.onVersionCheckFailed();
                    return;
                }

                launchUpdateActivity();
                return;
            default:
                // Unknown codes show the caller's message, or the default error text when no
                // message is given.
                if (message != null) {
                    launchPopup(message, this);
                } else {
                    launchPopup(getString(R.string.error_default), this);
                }
                break;
        }
    }

    private String getString(int resId) {
        return mActivity.getResources().getString(resId);
    }

    private void handleSessionLost() {

        //If user was logged in show session lost dialog
        if(mGoLoyalCore.isUserLoggedIn()) {

            // Switches the session id to the stored anonymous id before the dialog, so the app is
            // already logged out whichever button is pressed. Each button then clears the code and
            // restarts.
            mGoLoyalCore.setUserLoggedIn(false);
            mGoLoyalCore.setSessionId(Preferences.getAnonymousId());

            launchPopup(getString(R.string.error_session_lost), new GenericAlertDialog.OnDialogFragmentClickListener() {
                @Override
                public void onOkClicked(GenericAlertDialog dialogFragment) {
                    mCurrentError = -1;
                    restartApp();
                }

                @Override
                public void onCancelClicked(GenericAlertDialog dialogFragment) {
                    mCurrentError = -1;
                    restartApp();
                }

                @Override
                public void onNeutralClicked(GenericAlertDialog dialogFragment) {
                    mCurrentError = -1;
                    restartApp();
                }
            });

            return;
        }

        // Without a logged-in user the session itself is invalid, so any button requests a fresh
        // anonymous session.
        launchPopup(getString(R.string.error_invalid_session), new GenericAlertDialog.OnDialogFragmentClickListener() {
            @Override
            public void onOkClicked(GenericAlertDialog alertDialog) {
                createNewSession();
            }

            @Override
            public void onCancelClicked(GenericAlertDialog alertDialog) {
                createNewSession();

            }

            @Override
            public void onNeutralClicked(GenericAlertDialog alertDialog) {
                createNewSession();
            }
        });
    }


    /**
     * Clears the stored anonymous id before the request. On success it stores and applies the new
     * id, clears the code and restarts. On failure it clears the code and feeds the failure back
     * into handle.
     */
    private void createNewSession() {
        Preferences.setAnonymousId("");
        mGoLoyalCore
                .getWebApi()
                .createAnonymous(new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Preferences.setAnonymousId(result);
                        mGoLoyalCore.setSessionId(result);
                        mCurrentError = -1;
                        restartApp();
                    }

                    @Override
                    public void onError(int errorType, String message) {
                        mCurrentError = -1;
                        handle(errorType, message);
                    }
                });
    }


    private void launchUpdateActivity() {
        Intent intent = new Intent(mActivity, UpdateActivity.class);
        // NEW_TASK combined with CLEAR_TASK replaces the whole task, so back cannot return to the
        // app's earlier screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mActivity.startActivity(intent);
    }


    /**
     * Starts the main activity with restart extras; FLAG_ACTIVITY_CLEAR_TOP removes activities
     * above an existing instance of it. The current activity is not finished here.
     */
    public void restartApp() {
        Intent intent = new Intent(mActivity, mGoLoyalCore.getMainActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("launch_first", true);
        intent.putExtra(Constants.ARG_RESTART, true);
        mActivity.startActivity(intent);
    }

    private void launchPopup(String title, GenericAlertDialog.OnDialogFragmentClickListener listener) {

        GenericAlertDialog dialogFragment = GenericAlertDialog.newInstance(listener,
                getString(R.string.error_title),
                title,
                getString(R.string.generic_ok), null, null);

        try {
            // show can throw, for example once the activity's state has been saved.
            dialogFragment.show(mActivity.getFragmentManager(), "dialog");
        } catch (Exception e) {
            //Something bad happened, reset the error so later errors can still be shown
            mCurrentError = -1;
            Log.d("ErrorHandler", "launchPopup: " + e.getMessage());
        }
    }

    /**
     * Each button of a plain error dialog clears the code so the next error of that kind can
     * appear.
     */
    @Override
    public void onOkClicked(GenericAlertDialog dialogFragment) {
        mCurrentError = -1;
    }

    @Override
    public void onCancelClicked(GenericAlertDialog dialogFragment) {
        mCurrentError = -1;
    }

    @Override
    public void onNeutralClicked(GenericAlertDialog dialogFragment) {
        mCurrentError = -1;
    }
}
