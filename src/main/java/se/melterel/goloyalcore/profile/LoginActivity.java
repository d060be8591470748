/*
 * Logs a user in from two text fields and links to the register and recovery screens. The login
 * button is enabled only once BaseActivity delivers a session id through sessionIdLoaded, and a
 * tap with either field empty does nothing. A successful login stores the new session id in
 * Preferences and in the core, marks the user logged in, registers any known device token and
 * closes the activity; a failure re-enables the button and either reports bad credentials or
 * passes the error to an ErrorHandler.
 */
package se.melterel.goloyalcore.profile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.DeviceToken;
import se.melterel.goloyalcore.models.LoginBody;
import se.melterel.goloyalcore.responses.LoginResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Constants;

/**
 * Used to log-in a user.
 */
public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	private Button mLoginButton;
    private EditText mPasswordText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(getString(R.string.login_activity_title));

        final EditText userText = (EditText) findViewById(R.id.login_epost_textfield);
        mPasswordText = (EditText) findViewById(R.id.login_password_textfield);
        mLoginButton = (Button) findViewById(R.id.login_button);
        // Enabled by sessionIdLoaded after the getSessionId call at the end of onCreate.
        mLoginButton.setEnabled(false);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				String user = userText.getText().toString();
				String password = mPasswordText.getText().toString();

				if (!user.isEmpty() && !password.isEmpty()) {
					attempLogIn(user, password);
				}
            }
        });

        findViewById(R.id.login_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        findViewById(R.id.login_forgot_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RecoveryActivity.class));
            }
        });
        super.getSessionId();
    }

    @Override
    public void sessionIdLoaded() {
        mLoginButton.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void attempLogIn(String user, String password) {
		// Disabled while the request runs so a second tap cannot start another login; both
		// callbacks re-enable it.
		mLoginButton.setEnabled(false);

		mGoLoyalCore.getWebApi().logIn(new LoginBody(user, password), new ResponseCallback<LoginResponse>() {
			@Override
			public void onSuccess(LoginResponse result) {
				String sessionId = result.getSessionId();

				// The session id is written to both Preferences and the core, and the core is
				// marked logged in, before the screen closes.
				Preferences.setUserSessionId(sessionId);
				mGoLoyalCore.setSessionId(sessionId);
				mGoLoyalCore.setUserLoggedIn(true);

				mLoginButton.setEnabled(true);

				// The token is sent only when the core holds a non-empty one; it is saved to
				// Preferences only after the server accepts it, and a failed send is ignored.
				if (mGoLoyalCore.getDeviceToken() != null && !mGoLoyalCore.getDeviceToken().isEmpty()) {
					DeviceToken token = new DeviceToken(mGoLoyalCore.getDeviceToken(), mGoLoyalCore.getPlatformClient());
					mGoLoyalCore.getWebApi().sendDeviceToken(token, new ResponseCallback<String>() {
						@Override
						public void onSuccess(String result) {
							Preferences.saveDeviceToken(mGoLoyalCore.getDeviceToken());
						}

						@Override public void onError(int httpStatusCode, String msg) {}
					});
				}

				// Runs right after the token request is started, without waiting for its reply.
				finish();
			}

			@Override
			public void onError(int httpStatusCode, String msg) {
				mLoginButton.setEnabled(true);
				// An unauthorized reply clears only the password and shows a bad-credentials
				// toast; other failures are logged and passed to a new ErrorHandler bound to this
				// activity.
				if (httpStatusCode == Constants.ERR_UNAUTHORIZED) {
					mPasswordText.setText("");
					showToast(getString(R.string.error_bad_credentials));
				} else {
                    Log.d(TAG, "logIn call failed: " + httpStatusCode + " - " + msg);
					new ErrorHandler(LoginActivity.this).handle(httpStatusCode, msg);
				}
			}
		});
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		// Centers the toast with a vertical offset of 50.
		toast.setGravity(Gravity.CENTER, 0, 50);
		toast.show();
	}
}
