/*
 * Changes the user's password from three fields: the old password, the new one, and its
 * confirmation. On validate, empty fields are rejected locally. Otherwise the current user is
 * fetched from the session manager, the old password is compared with the one stored on the user,
 * and the confirmation is checked. Only when both checks pass is the account manager asked to
 * change the password. Local mismatches show a toast inside the Rx chain and resolve to
 * ResponseStatus.BAD_REQUEST, so the subscriber only hides the progress bar for them. A focus
 * listener records the last focused field so the keyboard can be hidden from it.
 */
package fr.zenrevan.chorus.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.UncachedSpiceService;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.model.ResponseStatus;
import fr.zenrevan.chorus.util.UiUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Fragment to update user's password
 */
public class ChangePasswordFragment extends AbstractFragment implements View.OnFocusChangeListener {

    private static final String TAG = "ChangePasswordFragment";
    // views
    private EditText mOldPwd;
    private EditText mNewPwd;
    private Button validateButton;
    private EditText mNewPwdConfirm;

    // misc
    private User mUser;
    private ProgressBar mProgress;
    private EditText mFocusedEditText;

    /**
     * Started in onStart and asked to stop in onStop, so it runs only while the fragment is
     * started.
     */
    private final SpiceManager mSpiceManager = new SpiceManager(UncachedSpiceService.class);

    @Override
    public void onStart() {
        super.onStart();
        mSpiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        mSpiceManager.shouldStop();
        super.onStop();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (view instanceof EditText && hasFocus) {
            // Remembers the last field that gained focus; it stays null until one of the three
            // fields is focused.
            mFocusedEditText = (EditText) view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        
        mOldPwd = (EditText) findViewById(R.id.old_pwd);
        mOldPwd.setOnFocusChangeListener(this);
        mNewPwd = (EditText) findViewById(R.id.new_pwd);
        mNewPwd.setOnFocusChangeListener(this);
        mNewPwdConfirm = (EditText) findViewById(R.id.new_pwd_confirm);
        mNewPwdConfirm.setOnFocusChangeListener(this);
        mProgress = (ProgressBar) findViewById(android.R.id.progress);
        validateButton = (Button) findViewById(R.id.button_validate);
        validateButton.setOnClickListener(v -> onValidateClick());

    }

    /**
     * Disabling the button keeps a second request from starting while one is pending.
     */
    private void showPrograss() {
        mProgress.setVisibility(View.VISIBLE);
        validateButton.setEnabled(false);
    }

    private void hideProgress() {
        // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
        mProgress.setVisibility(View.INVISIBLE);
        validateButton.setEnabled(true);
    }

    private boolean checkStringIsNotEmpty(String in) {
        return in != null && !in.isEmpty();
    }

    private void onValidateClick() {

        // Hides the keyboard from the last focused field before any toast appears.
        UiUtils.hideKeyboard(getContext(), mFocusedEditText);

        final String oldPassword = mOldPwd.getText().toString();
        final String newPassword = mNewPwd.getText().toString();
        final String confirmNewPwd = mNewPwdConfirm.getText().toString();

        // All three fields must be non-empty; otherwise only the fill_edit_text toast is shown.
        if (checkStringIsNotEmpty(oldPassword) && checkStringIsNotEmpty(newPassword) && checkStringIsNotEmpty(confirmNewPwd)) {
            Log.e(TAG, "onValidateClick: " + Thread.currentThread().getName());
            showPrograss();

            // The first observeOn moves work to the main thread before flatMap, because the
            // deferred block shows toasts.
            App.getApplication().getSessionManager().getUser()
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap(user -> {
                        // defer runs the comparison when the chain is subscribed, after the user
                        // has been delivered.
                        return Single.defer(() -> {
                            Log.e(TAG, "onValidateClickMap: " + Thread.currentThread().getName());
                            if (user.getPassword().equals(oldPassword) && !newPassword.isEmpty()) {
                                if (newPassword.equals(confirmNewPwd)) {
                                    return App.getApplication().getAccountManager().changePassword(newPassword);
                                }
                                Toast.makeText(getActivity(), R.string.incorrect_password_confirmation, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getActivity(), R.string.incorrect_password, Toast.LENGTH_SHORT).show();
                            }
                            // BAD_REQUEST marks a local mismatch that has already been reported;
                            // the same status coming back from changePassword also gets no extra
                            // message.
                            return Single.just(ResponseStatus.BAD_REQUEST);
                        });
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindToLifecycle())
                    .subscribe(status -> {
                        Log.e(TAG, "onValidateClickSubscribe: " + Thread.currentThread().getName());

                        hideProgress();

                        switch (status) {
                            case SUCCESS:
                                Toast.makeText(getActivity(), R.string.update_succeeded, Toast.LENGTH_SHORT).show();
                                // On success, the fragment pops the parent fragment's child back
                                // stack, so it must be hosted inside a parent fragment.
                                getParentFragment().getChildFragmentManager().popBackStack();
                                break;

                            case BAD_REQUEST:
                                break;

                            default:
                                // Any status other than SUCCESS or BAD_REQUEST shows the generic
                                // error message.
                                Toast.makeText(getActivity(), R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                        }
                    }, RxException::propagate);
        } else {
            Toast.makeText(getActivity(), R.string.fill_edit_text, Toast.LENGTH_SHORT).show();
        }
    }
}
