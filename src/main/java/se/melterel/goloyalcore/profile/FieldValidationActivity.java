/*
 * Lets the user edit one profile field's value and submit it for verification. The title, current
 * value and field name come from the starting Intent's extras, and the send button stays disabled
 * until BaseActivity reports a session id through sessionIdLoaded. A send first calls
 * validateField on the web API and, only after that succeeds, sends a verify request whose server
 * message is shown in a dialog; every button on that dialog closes the activity. Each failed step
 * re-enables the button so the user can retry.
 */
package se.melterel.goloyalcore.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import se.melterel.goloyalcore.BaseActivity;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.VerifyRequestBody;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.GenericAlertDialog;
import se.melterel.goloyalcore.utils.Constants;

public class FieldValidationActivity extends BaseActivity implements GenericAlertDialog.OnDialogFragmentClickListener {

    private static final String TAG = FieldValidationActivity.class.getSimpleName();

    public static final String ARG_TITLE = "arg_title";
    public static final String ARG_FIELD_VALUE = "arg_field_value";
    public static final String ARG_FIELD_NAME = "arg_field_name";
    /**
     * Value passed in at start; a tap on send does nothing while the text still equals it.
     */
    private String mOriginal;

    private EditText mEditText;
    private Button mSendButton;
    private String mFieldName;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_field_validation);
        mEditText = (EditText) findViewById(R.id.validation_edit_text);
        mSendButton = (Button) findViewById(R.id.validation_send_button);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setTitle(extras.getString(ARG_TITLE));
            mOriginal = extras.getString(ARG_FIELD_VALUE);
            mEditText.setText(mOriginal);
            // Puts the cursor after the prefilled text.
            mEditText.setSelection(mEditText.getText().length());
            mEditText.requestFocus();
            mFieldName = extras.getString(ARG_FIELD_NAME);
        }

        // Stays off until sessionIdLoaded enables it, after the getSessionId call at the end of
        // onCreate.
        mSendButton.setEnabled(false);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mOriginal.equals(mEditText.getText().toString())) {
                    // Disabled during the two requests so repeated taps cannot send twice; every
                    // callback path below re-enables it.
                    mSendButton.setEnabled(false);
                    validateField();
                }
            }
        });

        super.getSessionId();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the keyboard while the activity is in front; onPause hides it again.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void validateField() {
        mGoLoyalCore.getWebApi().validateField(mFieldName, mEditText.getText().toString(), new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse result) {
                sendVerifyRequest();
            }

            @Override
            public void onError(int code, String msg) {
                // An unprocessable-entry reply shows the server's message as a toast; other codes
                // go to the shared error handler.
                if (code == Constants.ERR_UNPROCESSABLE_ENTRY) {
                    Toast.makeText(FieldValidationActivity.this, msg, Toast.LENGTH_SHORT).show();
                } else {
                    mErrorHandler.handle(code, msg);
                }
                mSendButton.setEnabled(true);
            }
        });
    }

    private void sendVerifyRequest() {

        mGoLoyalCore.getWebApi().verifyRequest(new VerifyRequestBody(mFieldName, mEditText.getText().toString()), new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse result) {
                // The dialog carries only the server message and an OK label; onOkClicked,
                // onCancelClicked and onNeutralClicked all call finish.
                GenericAlertDialog dialog = GenericAlertDialog.newInstance(FieldValidationActivity.this, null,
                        result.getMsg(),
                        getString(R.string.generic_ok),
                        null, null);
                dialog.show(getFragmentManager(), TAG);
                mSendButton.setEnabled(true);
            }

            @Override
            public void onError(int code, String msg) {
                // Here an unprocessable entry reaches the handler with its code alone, unlike
                // validateField, which shows the message text.
                if (code == Constants.ERR_UNPROCESSABLE_ENTRY) {
                    mErrorHandler.handle(code);
                } else {
                    mErrorHandler.handle(code, msg);
                }
                mSendButton.setEnabled(true);

            }
        });
    }

    @Override
    public void sessionIdLoaded() {
        mSendButton.setEnabled(true);
    }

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
