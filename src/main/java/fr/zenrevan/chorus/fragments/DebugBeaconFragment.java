/*
 * Debug screen for recording, resetting and uploading a raw beacon echo trace, identified by a
 * reference typed into a text field. refreshUI reads the started state from the beacon datasource
 * singleton and sets each control's enabled state, the start/stop label and the status text.
 * onClick reads that state again, checks the same rules, and then calls stop, start or reset on
 * the datasource, or uploads the stored trace bytes to Firebase Storage. Text edits and editor
 * actions both call refreshUI. onAttach switches the window's soft-input mode to resize, and
 * onDetach sets it to adjust-nothing.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.iBeaconV2.RSiBeaconV2DatasourceDefault;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.util.UiUtils;

import timber.log.Timber;

public class DebugBeaconFragment extends AbstractFragment implements TextView.OnEditorActionListener, View.OnClickListener {

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // MEMBER VARIABLES                                                                          //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    private EditText mDebugBeaconRef;
    private Button mDebugBeaconStartStop;
    private Button mDebugBeaconUpload;
    private Button mDebugBeaconReset;
    private TextView mDebugBeaconLegende;

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS                                                                        //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resize mode shrinks the window when the keyboard opens, so the field and buttons stay
        // reachable; onDetach switches it away again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debug_beacon, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get ui elements
        mDebugBeaconRef = (EditText)findViewById(R.id.debug_beacon_ref);
        // Activities of this type are told which EditText is active; other hosts are skipped.
        if (getActivity() instanceof NavigationDrawerActivity)
            ((NavigationDrawerActivity)getActivity()).setCurrentEditText(mDebugBeaconRef);
        mDebugBeaconStartStop = (Button)findViewById(R.id.debug_beacon_start_stop);
        mDebugBeaconUpload = (Button)findViewById(R.id.debug_beacon_upload);
        mDebugBeaconReset = (Button)findViewById(R.id.debug_beacon_reset);
        mDebugBeaconLegende = (TextView)findViewById(R.id.debug_beacon_legende);

        // Listeners
        mDebugBeaconRef.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-applies the length rule, enabling or disabling the buttons as the
                // reference grows or shrinks.
                refreshUI();
            }
        });
        mDebugBeaconRef.setOnEditorActionListener(this);
        mDebugBeaconStartStop.setOnClickListener(this);
        mDebugBeaconUpload.setOnClickListener(this);
        mDebugBeaconReset.setOnClickListener(this);

        // Refresh UI
        refreshUI();
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the field is still attached, before the base class tears
        // down the view.
        UiUtils.hideKeyboard(getActivity(), mDebugBeaconRef);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Sets ADJUST_NOTHING; it does not restore whatever mode was in place before onAttach.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        super.onDetach();
    }

    @Override
    public boolean registerBus() {
        return true;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // INTERFACES METHODS                                                                        //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_DONE is consumed. Other actions return false so default handling
        // continues, but the UI is refreshed in every case.
        boolean result= false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            UiUtils.hideKeyboard(getActivity(), mDebugBeaconRef);
            result= true;
        }
        refreshUI();
        return result;
    }

    /**
     * Three states. On error, every control is disabled. While started, the field and STOP are
     * enabled and upload/reset are disabled. When stopped, START, upload and reset are enabled
     * only for a reference of at least 2 characters: "A" disables them, "AB" enables them.
     */
    private void refreshUI() {
        boolean isError= false;
        boolean isStarted= false;

        // The status is cleared first. This is why onClick sets its own message after calling
        // refreshUI, or the message would be wiped.
        mDebugBeaconLegende.setText("");

        try {
            isStarted= RSiBeaconV2DatasourceDefault.getInstance().isEchoBrutStarted();
        } catch (Exception e) {
            Timber.w("Error", e);
            isError= true;
            mDebugBeaconLegende.setText("Error : "+e.getLocalizedMessage());
        }
        if (isError == true) {
            mDebugBeaconRef.setEnabled(false);

            mDebugBeaconStartStop.setEnabled(false);
            mDebugBeaconUpload.setEnabled(false);
            mDebugBeaconReset.setEnabled(false);

            mDebugBeaconStartStop.setText("START/STOP");
        } else if (isStarted == true) {
            mDebugBeaconRef.setEnabled(true);

            mDebugBeaconStartStop.setEnabled(true);
            mDebugBeaconUpload.setEnabled(false);
            mDebugBeaconReset.setEnabled(false);

            mDebugBeaconStartStop.setText("STOP");
        } else {
            mDebugBeaconRef.setEnabled(true);

            // Requires a length greater than 1, the same rule onClick repeats for every action
            // that uses the reference.
            if (mDebugBeaconRef.getText().length() > 1) {
                mDebugBeaconStartStop.setEnabled(true);
                mDebugBeaconUpload.setEnabled(true);
                mDebugBeaconReset.setEnabled(true);
            } else {
                mDebugBeaconStartStop.setEnabled(false);
                mDebugBeaconUpload.setEnabled(false);
                mDebugBeaconReset.setEnabled(false);
            }

            mDebugBeaconStartStop.setText("START");
        }
    }

    @Override
    public void onClick(View v) {
        // State is queried again here instead of trusting the button states. Each action that uses
        // the reference repeats the same length rule.
        UiUtils.hideKeyboard(getActivity(), mDebugBeaconRef);

        // Starts false, so when the state cannot be read, the first branch below skips every
        // action and only the error text is shown.
        boolean isError= false;
        boolean isStarted= false;

        try {
            isStarted= RSiBeaconV2DatasourceDefault.getInstance().isEchoBrutStarted();
        } catch (Exception e) {
            Timber.w("Error", e);
            isError= true;
            mDebugBeaconLegende.setText("Error : " + e.getLocalizedMessage());
        }

        if (isError == true) {
            /** Nothing */
        } else if ((v == mDebugBeaconStartStop) && (isError == false) && ((isStarted == true) || (mDebugBeaconRef.getText().length() > 1))) {
            if (isStarted == true) {
                try {
                    RSiBeaconV2DatasourceDefault.getInstance().stopEchoBrut();
                    // refreshUI runs first because it clears the status; "Stopped" is written
                    // after it.
                    refreshUI();
                    mDebugBeaconLegende.setText("Stopped");
                } catch (Exception e) {
                    mDebugBeaconLegende.setText(e.getLocalizedMessage());
                }
            } else {
                try {
                    // The reference text is passed as typed; the length check above is the only
                    // validation.
                    RSiBeaconV2DatasourceDefault.getInstance().startEchoBrut(mDebugBeaconRef.getText().toString());
                    refreshUI();
                    mDebugBeaconLegende.setText("Started");
                } catch (Exception e) {
                    mDebugBeaconLegende.setText(e.getLocalizedMessage());
                }
            }
        } else if ((v == mDebugBeaconReset) && (isError == false) && (isStarted == false) && (mDebugBeaconRef.getText().length() > 1)) {
            try {
                // Reset is only reachable while stopped, with a reference of at least 2
                // characters.
                RSiBeaconV2DatasourceDefault.getInstance().resetEchoBrut(mDebugBeaconRef.getText().toString());
                refreshUI();
                mDebugBeaconLegende.setText("Reseted");
            } catch (Exception e) {
                mDebugBeaconLegende.setText(e.getLocalizedMessage());
            }
        } else if ((v == mDebugBeaconUpload) && (isError == false) && (isStarted == false) && (mDebugBeaconRef.getText().length() > 1)) {
            // Disables all controls while the upload is set up. They are re-enabled right after
            // the task is registered, not when it finishes.
            mDebugBeaconRef.setEnabled(false);
            mDebugBeaconStartStop.setEnabled(false);
            mDebugBeaconUpload.setEnabled(false);
            mDebugBeaconReset.setEnabled(false);

            try {
                mDebugBeaconLegende.setText("Upload to FB");

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReference();

                byte[] dataRaw= RSiBeaconV2DatasourceDefault.getInstance().getEchoBrut(mDebugBeaconRef.getText().toString());
                // A null or zero-length trace is turned into an exception, so the catch below
                // shows "Trace is empty" and nothing is uploaded.
                if ((dataRaw != null) && (dataRaw.length > 0)) {
                    // The file name is the reference text as typed; e.g. "AB" is stored at
                    // echoBeacon/AB.json.
                    StorageReference fileRef = storageRef.child("echoBeacon/"+mDebugBeaconRef.getText()+".json");
                    UploadTask uploadTask = fileRef.putBytes(dataRaw);

                    uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            final Uri downloadUrl = taskSnapshot.getDownloadUrl();
                            // The status update is posted to the main looper so the TextView is
                            // changed on the UI thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mDebugBeaconLegende.setText("Uploaded to " + downloadUrl.toString());
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull final Exception exception) {
                            // Failures are reported the same way, with the exception message after
                            // "Error FB".
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mDebugBeaconLegende.setText("Error FB" + exception.getLocalizedMessage());
                                }
                            });
                        }
                    });
                } else {
                    throw new Exception("Trace is empty");
                }
            } catch (Exception e) {
                mDebugBeaconLegende.setText(e.getLocalizedMessage());
            }

            // Runs on success, on failure and after an exception alike. Controls come back enabled
            // without calling refreshUI.
            mDebugBeaconRef.setEnabled(true);
            mDebugBeaconStartStop.setEnabled(true);
            mDebugBeaconUpload.setEnabled(true);
            mDebugBeaconReset.setEnabled(true);
        }
    }
}
