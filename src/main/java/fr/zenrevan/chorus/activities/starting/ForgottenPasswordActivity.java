/*
 * Sends a password-reset request for an entered mail address. The click handler hides the keyboard
 * through the last focused field, then checks the input in order: not blank, valid email pattern,
 * network available. Only then does it call the account manager's forgotPassword. On SUCCESS it
 * shows a toast naming the address, sets RESULT_OK and finishes, which CreateAccountActivity's
 * onActivityResult turns into its own RESULT_OK finish. The ConnectionManager is created in
 * onCreate and stopped in onStop.
 */
package fr.zenrevan.chorus.activities.starting;

import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.activities.BaseActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.net.ConnectionManager;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.model.ResponseStatus;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.FeaturesHelper;
import fr.zenrevan.chorus.util.UiUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class ForgottenPasswordActivity extends BaseActivity implements CustomActionBar, View.OnClickListener, View.OnFocusChangeListener {

    public static final int REQUEST_CODE = 10002;

    private ConnectionManager mConnectionManager;

    private EditText mMail;

    private SmoothProgressBar mProgressBar;

    private Button mValidateButton;

    /**
     * Last EditText to gain focus, used only to hide the keyboard; only mMail registers the focus
     * listener, so it is mMail or null.
     */
    private EditText mFocusedEditText;

    public FeaturesHelper.FEATURES[] forbiddenFeatures = new FeaturesHelper.FEATURES[]{
            FeaturesHelper.FEATURES.STIMSHOP
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);

        mConnectionManager = new ConnectionManager(this);
        DataHandler.getInstance().init(this);

        mProgressBar = (SmoothProgressBar) findViewById(android.R.id.progress);
        mProgressBar.setSmoothProgressDrawableColor(SharedPreferencesStorage.getCenter().getMainColor());

        mValidateButton = (Button) findViewById(R.id.connect_validate);
        mValidateButton.setOnClickListener(this);

        mMail = (EditText) findViewById(R.id.connect_mail);
        mMail.setOnFocusChangeListener(this);

        updateTitle("");
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Non_logge_rappel_mdp_pseudo, null);
    }

    @Override
    protected void onStop() {
        // A failure while stopping the connection manager is logged so that super.onStop still
        // runs.
        try {
            mConnectionManager.stop();
        } catch (Exception e) {
            Timber.e(e, "Erreur");
        }
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        if (view == mValidateButton) {
            sendForgotPasswordRequest();
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view instanceof EditText && hasFocus) {
            mFocusedEditText = (EditText) view;
        }
    }

    private void sendForgotPasswordRequest() {
        if (mFocusedEditText != null) {
            UiUtils.hideKeyboard(this, mFocusedEditText);
        }

        String mail = mMail.getText().toString();
        // The first failing check shows its own short toast and nothing is sent. For example, a
        // mail with no dot after the "@" is not blank but fails Patterns.EMAIL_ADDRESS, so the
        // invalid-address toast appears.
        if (StringUtils.isBlank(mail)) {
            Toast.makeText(this, R.string.fill_edit_text, Toast.LENGTH_SHORT).show();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            Toast.makeText(this, R.string.not_valid_mail_address, Toast.LENGTH_SHORT).show();
        } else if (App.isConnectedOrConnecting()) {
            sendForget(mail);
        } else {
            Toast.makeText(this, R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    private void sendForget(String mail) {
        mProgressBar.setVisibility(View.VISIBLE);
        // Disabled while the request is pending, so that repeated clicks send no duplicate
        // requests; a status response re-enables it.
        mValidateButton.setEnabled(false);
        App.getApplication().getAccountManager().forgotPassword(mail)
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(status -> {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mValidateButton.setEnabled(true);
                    if (status.equals(ResponseStatus.SUCCESS)) {
                        String text = getResources().getString(R.string.new_password_sent);
                        // replaceOnce swaps only the first "%@" placeholder in the resource text
                        // for the entered mail.
                        text = StringUtils.replaceOnce(text, "%@", mail);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Any status other than SUCCESS keeps the screen open so the user can
                        // retry.
                        Timber.w("Erreur de connection status = " + status.getMessage());
                        Toast.makeText(this, R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                    }
                }, RxException::propagate);
    }

    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        return new AbstractCustomActionBar(
                false, true, null, getString(R.string.nd_news)) {

            @Override
            public void goBack() {
                super.goBack();
                ForgottenPasswordActivity.this.onBackPressed();
            }
        };
    }
}
