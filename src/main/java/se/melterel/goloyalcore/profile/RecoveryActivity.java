/*
 * Lets the user ask for a password reset by entering an email address or a phone number. The radio
 * group only switches the field's hint, keyboard type and label colours through
 * changeCheckedButton. The value sent is picked from the text itself. The send button gets its
 * click listener only in sessionIdLoaded. A click sends a RecoveryBody through the web API and
 * disables the button until a callback answers. Success shows a dialog whose buttons all finish
 * the activity. Known errors show toasts, and the rest go to the shared error handler.
 */
package se.melterel.goloyalcore.profile;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.net.HttpURLConnection;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.RecoveryBody;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.GenericAlertDialog;
import se.melterel.goloyalcore.utils.Constants;

public class RecoveryActivity extends BaseActivity implements GenericAlertDialog.OnDialogFragmentClickListener {

    public final static String TAG = "RecoveryActivity";
    private EditText mEditText;
    private RadioButton mEpostButton;
    private RadioButton mPhoneButton;
    private Button mSendButton;

    /**
     * After each click, exactly one of email and phone holds the typed text and the other is null.
     */
    String inputText = null;
    String phone = null;
    private String email = null;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery);
        setTitle(getString(R.string.recovery_title));

        // Find our UI elements

            mEpostButton = (RadioButton) findViewById(R.id.recovery_epost);
                mPhoneButton = (RadioButton) findViewById(R.id.recovery_phone);
            mEditText = (EditText) findViewById(R.id.recover_edit_field);

            // Puts the field into email mode before the radio listener exists, so the first setup
            // does not go through onCheckedChanged. This also clears the field.
            changeCheckedButton(true);

        // Show the soft keyboard when the window gets focus
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Add listener to the radio buttons
        RadioGroup rg = (RadioGroup) findViewById(R.id.recovery_toggle);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Change the layout based on which radio button was selected
                if (checkedId == R.id.recovery_epost) changeCheckedButton(true);
                else if(checkedId == R.id.recovery_phone) changeCheckedButton(false);
            }
        });

        mSendButton = (Button) findViewById(R.id.send_button);
        // The button is enabled here but does nothing until sessionIdLoaded attaches its listener.
        mSendButton.setEnabled(true);

        super.getSessionId();
    }

    @Override
    public void sessionIdLoaded() {
        // setOnClickListener replaces any earlier listener, so repeated calls leave one handler on
        // the button.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                inputText = mEditText.getText().toString();

                // Drop values left over from an earlier failed attempt
                email = null;
                phone = null;
                // The radio selection is not consulted. Any text containing an @ is sent as email,
                // and anything else, including an empty field, is sent as phone.
                if(inputText.contains("@")) email = inputText;
                else phone = inputText;

                // Keeps a second request from starting while one is in flight. Both callbacks
                // enable the button again.
                mSendButton.setEnabled(false);

                // Start the sending route
                // Pass in the mobile or email to the endpoint
                mGoLoyalCore.getWebApi().recoverPassword(new RecoveryBody(email, phone), new ResponseCallback<BasicResponse>() {
                    @Override
                    public void onSuccess(BasicResponse response) {
                        mSendButton.setEnabled(true);

                        // Create the message
                        String message;
                        // A null or empty server message falls back to the built-in reset-link
                        // text.
                        if (response.getMsg() == null || response.getMsg().isEmpty())
                            message = getString(R.string.recovery_reset_link);
                        else
                            message = response.getMsg();

                        GenericAlertDialog gad = GenericAlertDialog.newInstance(RecoveryActivity.this, null, message, getString(R.string.generic_ok), null, null);
                        gad.show(getFragmentManager(), "recover_success");

                        // Make sure there are no reference to the email or tel
                        email = null;
                        phone = null;
                    }

                    @Override
                    public void onError(int errorId, String errorMsg) {
                        mSendButton.setEnabled(true);
                        // A 404 means no matching user, and ERR_UNPROCESSABLE_ENTRY is shown as an
                        // email error. The email and phone values are kept here and reset on the
                        // next click.
                        if (errorId == HttpURLConnection.HTTP_NOT_FOUND)
                            Toast.makeText(RecoveryActivity.this, R.string.recovery_user_not_found, Toast.LENGTH_SHORT).show();
                        else if (errorId == Constants.ERR_UNPROCESSABLE_ENTRY)
                            Toast.makeText(RecoveryActivity.this, R.string.recovery_email_error, Toast.LENGTH_SHORT).show();
                        else mErrorHandler.handle(errorId, errorMsg);
                    }
                });

            }

        });
    }

    /**
     * White text marks the active option and black the inactive one. Email mode uses the
     * email-address text variation, and phone mode the phone keyboard.
     */
    private void changeCheckedButton(boolean epost) {

        if(epost) {
            mEpostButton.setTextColor(getResources().getColor(R.color.white));
            mPhoneButton.setTextColor(getResources().getColor(R.color.black));
            // Set the edit field text
            mEditText.setHint(R.string.recovery_email_hint);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            mEpostButton.setTextColor(getResources().getColor(R.color.black));
            mPhoneButton.setTextColor(getResources().getColor(R.color.white));
            // Set the edit field text
            mEditText.setHint(R.string.recovery_phone_hint);
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        }

        // Whenever the layout changes, make sure that the EditText field cleared
        mEditText.setText("");
    }

    /**
     * The success dialog is the only dialog this activity shows, so each of its three buttons
     * closes the recovery screen.
     */
    @Override
    public void onOkClicked(GenericAlertDialog dialog) {
        finish();
    }

    @Override
    public void onCancelClicked(GenericAlertDialog dialog) {
        finish();
    }

    @Override
    public void onNeutralClicked(GenericAlertDialog dialog) {
        finish();
    }
}
