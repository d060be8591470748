/*
 * Mail and password login screen. It checks the input locally, then sends a user holding those
 * credentials to the session manager. The returned status either publishes LOGGED and finishes the
 * screen, or shows a matching toast, and in both cases the controls are re-enabled. The last
 * focused text field is remembered so the keyboard can be hidden before validating. The custom
 * action bar's back action publishes NONE before finishing, and a link opens the
 * forgotten-password screen.
 */
package fr.zenrevan.chorus.activities.starting;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.activities.BaseActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.net.ConnectionManager;
import fr.zenrevan.chorus.network.LoginStateManager;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.FeaturesHelper;
import fr.zenrevan.chorus.util.UiUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class SimpleLoginActivity extends BaseActivity implements CustomActionBar, View.OnClickListener, View.OnFocusChangeListener {

    public static final int REQUEST_CODE = 10001;
    public FeaturesHelper.FEATURES[] forbiddenFeatures = {FeaturesHelper.FEATURES.STIMSHOP};
    private ConnectionManager mConnectionManager;
    private SmoothProgressBar mProgressBar;
    private EditText mMail;
    private EditText mPassword;
    /**
     * Stays null until a field gains focus, which is why tryToConnect checks it before hiding the
     * keyboard.
     */
    private EditText mFocusedEditText;
    private Button mValidateButton;
    private TextView mChangePasswordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_login);

        DataHandler.getInstance().init(this);
        mConnectionManager = new ConnectionManager(this);
        mProgressBar = findViewById(android.R.id.progress);
        // The progress bar takes the main color stored for the current center.
        mProgressBar.setSmoothProgressDrawableColor(SharedPreferencesStorage.getCenter().getMainColor());

        mChangePasswordButton = findViewById(R.id.connect_changepassword);
        mChangePasswordButton.setOnClickListener(this);
        mValidateButton = findViewById(R.id.connect_validate);
        mValidateButton.setOnClickListener(this);
        mMail = findViewById(R.id.connect_mail);
        mMail.setOnFocusChangeListener(this);
        mPassword = findViewById(R.id.connect_password);
        mPassword.setOnFocusChangeListener(this);

        String textcreate = getString(R.string.forgot_password_title);
        SpannableString spantxtcrtcd = new SpannableString(textcreate);
        spantxtcrtcd.setSpan(new UnderlineSpan(), 0, textcreate.length(), 0);
        mChangePasswordButton.setText(spantxtcrtcd);

        // Starts with an empty title.
        updateTitle("");

        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Non_logge_se_connecter, null);

    }


    @Override
    protected void onStop() {
        // Any exception from stopping the connection manager is logged and swallowed, so
        // super.onStop always runs.
        try {
            mConnectionManager.stop();
        } catch (Exception e) {
            Timber.w(e, "Erreur");
        }
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        if (v == mChangePasswordButton) {
            startActivityForResult(new Intent(this, ForgottenPasswordActivity.class), ForgottenPasswordActivity.REQUEST_CODE);
        } else if (v == mValidateButton) {
            tryToConnect();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus is recorded, so after focus leaves both fields the last one focused
        // is still kept.
        if (v instanceof EditText && hasFocus) {
            mFocusedEditText = (EditText) v;
        }
    }

    private void tryToConnect() {
        if (mFocusedEditText != null) {
            UiUtils.hideKeyboard(SimpleLoginActivity.this, mFocusedEditText);
        }

        String mail = mMail.getText().toString();
        String password = mPassword.getText().toString();

        // The checks run in order and only the first failure is reported: blank fields first
        // (whitespace-only input such as "  " counts as blank), then the mail format, then
        // connectivity. login runs only when all of them pass.
        if (StringUtils.isBlank(mail) || StringUtils.isBlank(password)) {
            Toast.makeText(SimpleLoginActivity.this, R.string.fill_edit_text, Toast.LENGTH_SHORT).show();
        }
        else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            Toast.makeText(SimpleLoginActivity.this, R.string.not_valid_mail_address, Toast.LENGTH_SHORT).show();
        }
        else if (App.isConnectedOrConnecting()) {
            login(mail, password);
        }
        else {
            Toast.makeText(SimpleLoginActivity.this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void login(String mail, String password) {
        // Both buttons stay disabled during the request; the status handler and the error handler
        // each re-enable them.
        mProgressBar.setVisibility(View.VISIBLE);
        mValidateButton.setEnabled(false);
        mChangePasswordButton.setEnabled(false);

        final User user = new User();
        user.setMail(mail);
        user.setPassword(password);

        App.getApplication().getSessionManager().login(user)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseStatus -> {
                    // NEED_TO_CREATE_ACCOUNT and UNKNOWN_ERROR show the generic error, then reset
                    // the UI. Statuses not listed fall through to the reset.
                    switch (responseStatus){
                        case LOGGED:
                        case SUCCESS:
                            // LOGGED is published before finishing, so other screens watching the
                            // login state, such as the opening screen, can react to it.
                            App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.LOGGED);
                            finishLoggin();
                            break;
                        case ERROR_LOGIN:
                            Toast.makeText(SimpleLoginActivity.this, R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                            break;
                        case INVALID_LOGIN_OR_PWD:
                            Toast.makeText(SimpleLoginActivity.this, R.string.incorrect_password, Toast.LENGTH_SHORT).show();
                            break;
                        case NEED_TO_CREATE_ACCOUNT:
                        case UNKNOWN_ERROR:
                            Timber.w("Wrong state here: " + responseStatus);
                            Toast.makeText(SimpleLoginActivity.this, R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mValidateButton.setEnabled(true);
                    mChangePasswordButton.setEnabled(true);
                }, throwable -> {
                    // Any stream error is logged to both loggers and shown as the generic message,
                    // then the controls are reset.
                    android.util.Log.e("Rx", "error: ", throwable);
                    Timber.w("Erreur de connection status = " + throwable.getLocalizedMessage());
                    Toast.makeText(SimpleLoginActivity.this, R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mValidateButton.setEnabled(true);
                    mChangePasswordButton.setEnabled(true);
                });
    }

       /**
        * Only finishes; no activity result is set.
        */
       private void finishLoggin() {
           finish();
    }

    //Allow to have custom actionbar events
    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        // The overridden goBack runs the base behaviour, then publishes NONE so login-state
        // subscribers see the user leave without logging in, and then closes this screen.
        return new AbstractCustomActionBar(false, true, null, getString(R.string.nd_news)) {
            @Override
            public void goBack() {
                super.goBack();
                App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.NONE);
                SimpleLoginActivity.this.finish();
            }
        };
    }
}
