package se.melterel.goloyalcore;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.Preferences;

/**
 * Base of the library's activities: the core, an error handler, a progress dialog and the session
 * id that a screen needs before it talks to the server.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected GoLoyalCore mGoLoyalCore;
    protected ErrorHandler mErrorHandler;
    protected ProgressDialog mProgressDialog;
    protected boolean mIsLoading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGoLoyalCore = GoLoyalCore.getInstance();
        mErrorHandler = new ErrorHandler(this);
    }

    /**
     * Called once a session id (the user's or an anonymous one) is set in the core.
     */
    public abstract void sessionIdLoaded();

    /**
     * Uses the current session id, else the saved anonymous one, else asks the server for a new
     * anonymous customer; then calls sessionIdLoaded.
     */
    public void getSessionId() {
        if (!mGoLoyalCore.getSessionId().isEmpty()) {
            sessionIdLoaded();
            return;
        }
        String anonymousId = Preferences.getAnonymousId();
        if (!anonymousId.isEmpty()) {
            mGoLoyalCore.setSessionId(anonymousId);
            sessionIdLoaded();
            return;
        }
        displayProgressDialog(true);
        mGoLoyalCore.getWebApi().createAnonymous(new ResponseCallback<String>() {
            @Override
            public void onSuccess(String sessionId) {
                displayProgressDialog(false);
                Preferences.setAnonymousId(sessionId);
                mGoLoyalCore.setSessionId(sessionId);
                sessionIdLoaded();
            }

            @Override
            public void onError(int code, String msg) {
                displayProgressDialog(false);
                mErrorHandler.handle(code, msg);
            }
        });
    }

    /**
     * Returns true when a popup was shown for a completed challenge; the base shows none.
     */
    public boolean checkChallengesToNotify() {
        return false;
    }

    public int getProgressStyle() {
        return R.style.AppTheme_GenericAlertDialog;
    }

    public void displayProgressDialog(boolean display) {
        displayProgressDialog(display, null, getString(R.string.generic_loading));
    }

    public void displayProgressDialog(boolean display, String title, String msg) {
        mIsLoading = display;
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, getProgressStyle());
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
        }
        if (display) {
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(msg);
            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    public void closeKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
