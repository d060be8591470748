/*
 * Shows a customer profile for editing, or a blank form for registering a new customer, depending
 * on a flag passed at creation. onCreateView wires the views and starts two independent server
 * calls in edit mode, one for the field list and one for the customer. The opt-in checkboxes and
 * the email/mobile validation rows need both results, so they are built by whichever callback
 * arrives second. Saving first collects every visible field into mValidationQueue. runValidation
 * then checks the entries one by one on the server, and saveCustomer copies the inputs into
 * mCustomer and either registers or updates it.
 */
package se.melterel.goloyalcore.profile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.models.CustomerInfo;
import se.melterel.goloyalcore.models.Field;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Constants;

public class ProfileFragment extends BaseFragment {

    private static final String TAG = "ProfileFragment";

    /**
     * Argument key under which newInstance stores the register flag, read back in onCreate.
     */
    private static final String ARG_REGISTER = "register";
    /**
     * These tags are looked up inside each field's layout group: the text input, the gender
     * spinner and the required marker.
     */
    private static final String TAG_INPUT = "inputText";
    private static final String TAG_SPINNER = "spinner";
    /**
     * Prefix of the string resource that translates an opt-in: profile_optin_ plus the part after
     * the dash in the field name.
     */
    private static final String OPTIN_STRING_ID_PREFIX = "profile_optin_";
    /**
     * Field names starting with this are opt-ins; they get checkboxes, and the loops over form
     * groups skip them.
     */
    private static final String OPTIN_FIELD_NAME_PREFIX = "optin-";
    private static final String TAG_MANDATORY_DOT = "mandatory_dot";

    private View mRootView;
    private ProgressBar mProgressBar;
    private Button mChangeProfileButton;
    /**
     * True when creating a new customer, false when editing the loaded profile; set in onCreate
     * from the arguments.
     */
    private boolean mRegister;
    private Button mSaveButton;
    private LinearLayout mChangeButtonLayout;
    private TextView mProgressText;
    private LinearLayout mMandatoryInfo;
    /**
     * Inputs in focus order for setFocusForwards; the birthday field is left out since it opens a
     * picker and is not focusable.
     */
    private List<EditText> mEditTexts;
    /**
     * Built by createAlertDialog after registering; kept so onDetach can dismiss it.
     */
    private AlertDialog mDialog;
    /**
     * Field list from the server, null until loadFields succeeds; each name is matched against
     * view tags in the layout.
     */
    private List<Field> mFields;
    private EditText mBirthDay;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mAddress;
    private EditText mZipcode;
    private EditText mTown;
    private EditText mPhone;
    private EditText mEmail;
    private Spinner mGender;
    private EditText mCode;
    private LinearLayout mOptInContainer;
    /**
     * A new empty Customer in register mode; in edit mode null until getProfile returns. Many
     * methods return early while it is null.
     */
    private Customer mCustomer;
    /**
     * One checkbox per opt-in field, each tagged with the full field name; null until
     * showOptInFields has both fields and customer.
     */
    private List<CheckBox> mOptInCheckBoxes;
    /**
     * Last value passed to setEnabled, so checkboxes created later start in the same enabled
     * state.
     */
    private boolean mEnabled;
    /**
     * Maps field name to entered value for each visible field; rebuilt by validateFields and
     * walked by index in runValidation.
     */
    private HashMap<String, String> mValidationQueue;

    // Add new validation fields to this list.
    private String[] fieldsRequiringValidation = {"email", "mobile"};

    /**
     * Static, so one value is shared by every instance; setFragmentProperties replaces it and
     * getFragmentProperties returns it.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    public static ProfileFragment newInstance() {
        return newInstance(false);
    }

    /**
     * The flag goes into the arguments bundle, which the system keeps when it re-creates the
     * fragment; onCreate reads it back.
     */
    public static ProfileFragment newInstance(boolean register) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_REGISTER, register);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mRegister keeps its default false, so the fragment opens in edit mode.
        if (getArguments() != null) {
            mRegister = getArguments().getBoolean(ARG_REGISTER);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        mRootView = rootView;

        if (!mRegister) {
            getActivity().setTitle(getString(R.string.profile_title));
        } else {
            getActivity().setTitle(getString(R.string.register_activity_title));
        }

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.profile_progressBar);
        mProgressText = (TextView) rootView.findViewById(R.id.profile_progressText);
        mMandatoryInfo = (LinearLayout) rootView.findViewById(R.id.profile_mandatory_info);
        mBirthDay = (EditText) rootView.findViewById(R.id.profile_birthday);
        // The birthday field becomes a date picker; while it is empty, the picker starts at the
        // given default.
        initDateFormatter(mBirthDay, "1990-01-01");
        mFirstName = (EditText) rootView.findViewById(R.id.profile_first_name);
        mLastName = (EditText) rootView.findViewById(R.id.profile_last_name);
        mAddress = (EditText) rootView.findViewById(R.id.profile_address);
        mZipcode = (EditText) rootView.findViewById(R.id.profile_zipcode);
        mTown = (EditText) rootView.findViewById(R.id.profile_town);
        mEmail = (EditText) rootView.findViewById(R.id.profile_email);
        mPhone = (EditText) rootView.findViewById(R.id.profile_phone);
        mGender = (Spinner) rootView.findViewById(R.id.profile_gender);
        mCode = (EditText) rootView.findViewById(R.id.profile_code);
        mOptInContainer = (LinearLayout) rootView.findViewById(R.id.profile_optin_checkbox_container);
        mFirstName.setNextFocusForwardId(mLastName.getId());
        // The order added here is the focus order; setFocusForwards links each shown input to the
        // next shown one.
        mEditTexts = new ArrayList<>();
        mEditTexts.add(mFirstName);
        mEditTexts.add(mLastName);
        mEditTexts.add(mZipcode);
        mEditTexts.add(mEmail);
        mEditTexts.add(mPhone);
        mEditTexts.add(mAddress);
        mEditTexts.add(mTown);
        mEditTexts.add(mCode);
        mChangeProfileButton = (Button) rootView.findViewById(R.id.profile_change_button);
        mChangeProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                setEnabled(true);
            }
        });
        mChangeButtonLayout = (LinearLayout) rootView.findViewById(R.id.profile_change_button_layout);
        Button cancelButton = (Button) rootView.findViewById(R.id.profile_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // In register mode cancel leaves the screen. In edit mode it returns to view mode
                // and refills inputs and checkboxes from mCustomer, dropping unsaved edits.
                if (mRegister) {
                    getActivity().finish();
                } else {
                    setEnabled(false);
                    setFieldData();
                    setOptInData();
                }
            }
        });
        mSaveButton = (Button) rootView.findViewById(R.id.profile_save_button);
        mSaveButton.setEnabled(true);
        mSaveButton.getBackground().setColorFilter(null);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled and greyed while validation and saving run, to block a
                // second submit. Success and error paths turn it back on.
                mSaveButton.setEnabled(false);
                mSaveButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

                validateFields();
            }
        });

        mChangeProfileButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        if (mRegister) {
            // Register mode is editable from the start, with a blank Customer that saveCustomer
            // fills and sends to register.
            mSaveButton.setText(getResources().getString(R.string.profile_create));
            setEnabled(true);
            mCustomer = new Customer();
        } else {
            mSaveButton.setText(getResources().getString(R.string.generic_save));
            setEnabled(false);
            // The profile callback builds the opt-ins and validation rows once for this view.
            mCustomer = null;
            loadProfile(); // Loads profile, sets data and shows optin from the response.
            getProgress(); // Loads profile progress and shows it.
        }
        // The loading dialog is closed by showFields or by an error callback of the field, profile
        // or progress calls.
        showLoadingIndicator(true, getString(R.string.generic_loading));

        loadFields();

        return rootView;
    }

    /**
     * Fields are fetched once per fragment instance. If mFields survived from an earlier view of
     * the same instance, the views are rebuilt from that list without a new call.
     */
    private void loadFields() {
        if (mFields != null) {
            showFields();
            showOptInFields();
            // Validation rows exist only in edit mode; showFieldsRequiringValidation also returns
            // early when registering.
            if (!mRegister) {
                showFieldsRequiringValidation();
            }
            return;
        }

        // Register and edit modes ask for different field lists. Only the edit branch builds
        // validation rows, which need both the fields and the customer.
        if (mRegister) {
            mGoLoyalCore.getWebApi().getRegisterFields(new ResponseCallback<List<Field>>() {
                @Override
                public void onSuccess(final List<Field> result) {
                    mFields = result;

                    showFields();
                    showOptInFields();
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    mErrorHandler.handle(errorCode, errorMessage);
                    showLoadingIndicator(false);
                }
            });
        } else {
            mGoLoyalCore.getWebApi().getProfileFields(new ResponseCallback<List<Field>>() {
                @Override
                public void onSuccess(final List<Field> result) {
                    mFields = result;

                    showFields();
                    showFieldsRequiringValidation();
                    showOptInFields();
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    mErrorHandler.handle(errorCode, errorMessage);
                    showLoadingIndicator(false);
                }
            });
        }
    }

    /**
     * Each non-opt-in field is matched to the layout group whose tag equals its name. Fields with
     * no such group are ignored, so the server list decides which groups appear.
     */
    private void showFields() {
        showLoadingIndicator(false);

        for (Field field : mFields) {
            if (field.getName().startsWith(OPTIN_FIELD_NAME_PREFIX)) {
                continue;
            }

            LinearLayout group = mRootView.findViewWithTag(field.getName());
            if (group == null) {
                continue;
            }

            // In edit mode email and mobile are not made visible here, because they appear as
            // validation rows instead. When registering they are typed like any other field.
            boolean requiresValidation = false;
            if (!mRegister) {
                for (String s : fieldsRequiringValidation) {
                    if (field.getName().equals(s)) {
                        requiresValidation = true;
                    }
                }
            }

            if (!requiresValidation) {
                group.setVisibility(View.VISIBLE);
            }

            // Required markers are shown here only when registering; in edit mode
            // hideMandatoryDots sets them through setEnabled.
            if (mRegister) {
                if (field.getRequired()) {
                    View dot = group.findViewWithTag(TAG_MANDATORY_DOT);
                    dot.setVisibility(View.VISIBLE);
                }
            }
        }
        // Must run after the visibility changes above, since setFocusForwards uses isShown to skip
        // hidden inputs.
        setFocusForwards();

    }

    /**
     * Does nothing before the checkboxes exist; showOptInFields applies mEnabled once it has built
     * them.
     */
    private void enableOptIn(boolean enable) {
        if (mOptInCheckBoxes == null) {
            return;
        }
        for (CheckBox view : mOptInCheckBoxes) {
            view.setEnabled(enable);
        }
    }

    private void showOptInFields() {
        // The field list and customer come from two calls in either order, and only the caller
        // that runs second gets past this check. A null context means the fragment is detached.
        if (mFields == null || mCustomer == null || getContext() == null) {
            return;
        }

        mOptInCheckBoxes = new ArrayList<>();
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), getString(R.string.font_regular));

        for (Field field : mFields) {
            if (field.getName().startsWith(OPTIN_FIELD_NAME_PREFIX)) {

                // Add checkbox.
                CheckBox checkBox = new CheckBox(getContext());
                checkBox.setTypeface(font);
                checkBox.setTag(field.getName());
                if (mRegister) {
                    // If we are registering, set it to default at first.
                    checkBox.setChecked(mGoLoyalCore.getProperties().isOptInCheckedDefault());
                }
                // For "optin-newsletter" the split gives "newsletter", which selects the resource
                // profile_optin_newsletter. Only the text between the first and second dash is
                // kept.
                String fieldName = field.getName().split("-")[1]; // Remove optin- prefix.

                // Get translated string by using string reference with matching name.
                try {
                    // getIdentifier returns 0 when no such resource exists, and getString then
                    // throws, so the raw suffix stays as the label.
                    fieldName = getString(getResources().getIdentifier(OPTIN_STRING_ID_PREFIX + fieldName, "string", getActivity().getPackageName()));
                } catch (Exception ignore) {
                }

                // The translated or raw name is inserted into the profile_optin_text template.
                checkBox.setText(getString(R.string.profile_optin_text, fieldName));
                mOptInContainer.addView(checkBox);
                mOptInCheckBoxes.add(checkBox);
            }
        }
        // In edit mode the checkboxes take the customer's stored values; when registering they
        // keep the default set above.
        if (!mRegister) {
            setOptInData();
        }
        enableOptIn(mEnabled);
    }

    /**
     * Each checkbox tag is the full field name, used as key into the customer's opt-in values. The
     * cancel button also calls this to undo unsaved changes.
     */
    private void setOptInData() {
        if (mCustomer == null || mFields == null || mOptInCheckBoxes == null) {
            return;
        }
        for (CheckBox checkBox : mOptInCheckBoxes) {
            boolean value = mCustomer.getOptInValue((String) checkBox.getTag());
            checkBox.setChecked(value);
        }
    }

    /**
     * Runs only in edit mode and when the properties allow editing email and mobile. Values are
     * read from the hidden input groups, so setFieldData must have filled them first. That holds
     * because mCustomer is set only in loadProfile's callback, which calls setFieldData before
     * this.
     */
    private void showFieldsRequiringValidation() {
        if (mRegister || !mGoLoyalCore.getProperties().enableEditEmailAndMobile()) {
            return;
        }
        if (mCustomer == null || mFields == null) {
            return;
        }

        LinearLayout validationFieldsContainer = (LinearLayout) mRootView.findViewById(R.id.profile_validation_fields_container);

        // Insert the validation fields.
        boolean firstInsert = true;
        // With the order email then mobile: if email is missing from the fields, the loop stops
        // and mobile is skipped too, even when present.
        for (int i = 0; i < fieldsRequiringValidation.length; i++) {
            final String fieldName = fieldsRequiringValidation[i];
            boolean foundField = false;

            // Make sure the field exist on this customer.
            for (Field field : mFields) {
                if (field.getName().equals(fieldName)) {
                    foundField = true;
                    break;
                }
            }
            // If not, break the loop. (The order in the fieldsRequiringValidation is important!)
            if (!foundField) {
                break;
            }

            // Insert a separating line if this is the first Field, so the first inserted field won't lack a top separating line.
            if (firstInsert) {
                validationFieldsContainer.addView(new SeperatingLine(getContext()));
                firstInsert = false;
            }

            // Get any realtime data and get the correct translation, based on fieldName and get it's found value.
            LinearLayout mobileField = mRootView.findViewWithTag(fieldName);
            String description = fieldName;
            try {
                // The title comes from the string resource profile_ plus the field name. When the
                // lookup fails, the raw field name is used and the failure is logged.
                description = getString(getResources().getIdentifier("profile_" + fieldName, "string", getActivity().getPackageName()));
            } catch (Exception e) {
                Log.d(TAG, "showFieldsRequiringValidation: " + e.getMessage());
            }
            final String title = description;
            // The value is captured when the row is built, and that same value is passed on click.
            final String fieldValue = ((EditText) mobileField.findViewWithTag(TAG_INPUT)).getText().toString();

            // Add it to the layout.
            FieldRequiringValidation validationField = new FieldRequiringValidation(getContext());
            validationField.setDescription(title);
            validationField.setValue(fieldValue);
            validationFieldsContainer.addView(validationField);
            validationFieldsContainer.addView(new SeperatingLine(getContext()));

            // Setup OnClick for button (all necessary data is passed to activity via extras).
            String arg_title = getString(R.string.profile_change_field_title_prefix) + " " + title;
            validationField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Changing email or mobile happens in FieldValidationActivity; this fragment
                    // passes only the title, field name and current value.
                    Intent intent = new Intent(getActivity(), FieldValidationActivity.class);
                    intent.putExtra("arg_title", arg_title);
                    intent.putExtra("arg_field_name", fieldName);
                    intent.putExtra("arg_field_value", fieldValue);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * hide=true makes every marker invisible; hide=false shows markers only for required fields.
     * INVISIBLE rather than GONE keeps each marker's layout space.
     */
    private void hideMandatoryDots(boolean hide) {
        // setEnabled runs in onCreateView before the list arrives, so this does nothing then;
        // showFields sets the markers later.
        if (mFields == null) {
            return;
        }
        for (Field field : mFields) {
            if (field.getName().startsWith(OPTIN_FIELD_NAME_PREFIX)) {
                continue;
            }

            LinearLayout group = (LinearLayout) mRootView.findViewWithTag(field.getName());
            if (group == null) {
                continue;
            }

            if (hide) {
                group.findViewWithTag(TAG_MANDATORY_DOT).setVisibility(View.INVISIBLE);
            } else {
                if (field.getRequired()) {
                    View dot = group.findViewWithTag(TAG_MANDATORY_DOT);
                    dot.setVisibility(View.VISIBLE);
                } else {
                    group.findViewWithTag(TAG_MANDATORY_DOT).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * The result is a percentage: 75 sets the bar to 75 and fills the template with "75%". Called
     * on open in edit mode and again after a successful update.
     */
    private void getProgress() {
        mGoLoyalCore.getWebApi().getProfileProgress(new ResponseCallback<Integer>() {
            @Override
            public void onSuccess(final Integer result) {
                mProgressBar.setProgress(result);
                mProgressText.setText(getResources().getString(R.string.profile_progress_text, Integer.toString(result) + "%"));
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.d(TAG, "getProfileProgress call failed: " + errorCode + " - " + errorMessage);
                mErrorHandler.handle(errorCode, errorMessage);
                showLoadingIndicator(false);
            }
        });
    }

    /**
     * Only groups actually on screen are collected. isShown also checks parent visibility, so the
     * hidden email and mobile groups in edit mode are left out.
     */
    private void validateFields() {
        if (mFields == null || mRootView == null) {
            return;
        }

        mValidationQueue = new HashMap<>();
        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            if (field.getName().startsWith(OPTIN_FIELD_NAME_PREFIX)) {
                continue;
            }
            LinearLayout group = (LinearLayout) mRootView.findViewWithTag(field.getName());
            if (group == null) {
                continue;
            }
            if (!group.isShown()) {
                continue;
            }
            EditText editText = group.findViewWithTag(TAG_INPUT);

            String data = "";
            // A group without a text input is treated as the gender spinner. Positions 1 and 2 map
            // to male and female; anything else, including 0, maps to "none", matching
            // setFieldData.
            if (editText == null) {
                // It wasn't an EditText, it must be a spinner.
                Spinner spinner = group.findViewWithTag(TAG_SPINNER);
                if (spinner != null) {
                    int spinnerPosition = spinner.getSelectedItemPosition();
                    if (spinnerPosition == 1) {
                        data = "male";
                    } else if (spinnerPosition == 2) {
                        data = "female";
                    } else {
                        data = "none";
                    }
                }
            } else {
                data = editText.getText().toString();
            }
            // Keys are field names, so a repeated name keeps only its last value.
            mValidationQueue.put(field.getName(), data);
        }
        showLoadingIndicator(true);
        runValidation(0);
    }

    /**
     * Validates one entry per server call and calls itself from the success callback, so calls run
     * one after another. Entries are taken by position in the key set, whose order stays fixed
     * while the map is unchanged. With two entries: index 0, then 1, then 2 equals the size and
     * the customer is saved. An empty map saves at once; the first failure ends the chain.
     */
    private void runValidation(final int index) {
        if (index == mValidationQueue.size()) {
            saveCustomer();
            return;
        }
        String fieldName = (String) mValidationQueue.keySet().toArray()[index];
        String field = mValidationQueue.get(fieldName);
        mGoLoyalCore.getWebApi().validateField(fieldName, field, new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(final BasicResponse result) {
                runValidation(index + 1);
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                // The save button is usable again after any error. For a 422 error, the server's
                // message is shown as a toast. Every other code goes to the shared error handler.
                mSaveButton.setEnabled(true);
                mSaveButton.getBackground().setColorFilter(null);
                if (errorCode == Constants.ERR_UNPROCESSABLE_ENTRY) {
                    showToast(errorMessage);
                } else {
                    mErrorHandler.handle(errorCode, errorMessage);
                }
                showLoadingIndicator(false);
            }
        });
    }

    /**
     * On success the inputs are filled first, then opt-ins and validation rows are attempted; they
     * still wait for the field list. On error the change button and progress bar appear anyway
     * while mCustomer stays null.
     */
    private void loadProfile() {
        mGoLoyalCore.getWebApi().getProfile(new ResponseCallback<Customer>() {
            @Override
            public void onSuccess(final Customer result) {
                mCustomer = result;
                setFieldData();
                mChangeProfileButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                showOptInFields();
                showFieldsRequiringValidation();
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                mErrorHandler.handle(errorCode, errorMessage);
                mChangeProfileButton.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                showLoadingIndicator(false);
            }
        });
    }

    /**
     * A non-focusable field keeps the keyboard closed, so a tap reaches the click listener and
     * opens a picker. The click listener seeds the shared calendar from the text, and the picker
     * callback writes the chosen date back as yyyy-MM-dd through the shared formatter.
     */
    private void initDateFormatter(final EditText editText, final String defaultDate) {
        editText.setFocusable(false);
        final Calendar calendar = Calendar.getInstance();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        final DatePickerDialog.OnDateSetListener date = (view, year, monthOfYear, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            // The picker gives a zero-based month, as Calendar expects, so it is stored unchanged;
            // the formatter prints it one-based.
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            editText.setText(sdf.format(calendar.getTime()));
        };

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentValue = editText.getText().toString();
                try {
                    if (!currentValue.isEmpty()) {
                        calendar.setTime(sdf.parse(currentValue));
                    } else {
                        calendar.setTime(sdf.parse(defaultDate));
                    }
                } catch (ParseException e) {
                    // Text that does not parse as yyyy-MM-dd is cleared, and the picker opens at
                    // whatever date the calendar last held.
                    editText.setText("");
                    e.printStackTrace();
                }

                DatePickerDialog dialog = new DatePickerDialog(getContext(),
                        date,
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                dialog.show();
            }
        });
    }

    private void showToast(final String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches between view and edit mode. Edit mode enables inputs, spinner, save button and
     * opt-ins, shows grey hints and required markers, and swaps the change button and progress
     * display for the save/cancel layout. View mode reverses each of these and makes hints
     * transparent.
     */
    private void setEnabled(final boolean enabled) {
        mEnabled = enabled;
        // Birthday is enabled here even though it is not in mEditTexts.
        EditText[] editTexts = {mBirthDay, mFirstName, mLastName, mAddress, mZipcode, mTown, mEmail, mPhone, mCode};
        for (EditText editText : editTexts) {
            editText.setEnabled(enabled);
            if (!enabled) {
                editText.clearFocus();
                editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.transparent));
            } else {
                editText.setHintTextColor(ContextCompat.getColor(getContext(), R.color.grey));
            }
        }
        mGender.setEnabled(enabled);

        if (!enabled) {
            mGender.clearFocus();
        }

        mSaveButton.setEnabled(enabled);
        // Clears the grey filter the save button gets while a save runs.
        mSaveButton.getBackground().setColorFilter(null);

        hideMandatoryDots(!enabled);

        enableOptIn(enabled);

        if (enabled) {
            mChangeButtonLayout.setVisibility(View.VISIBLE);
            mChangeProfileButton.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            mProgressText.setVisibility(View.GONE);
            mMandatoryInfo.setVisibility(View.VISIBLE);
        } else {
            mChangeButtonLayout.setVisibility(View.GONE);
            mChangeProfileButton.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressText.setVisibility(View.VISIBLE);
            mMandatoryInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        displayProgressDialog(false);
        if (mDialog != null)
            mDialog.dismiss();
    }

    /**
     * Only builds the dialog; the caller shows it. Cancelling it does the same as OK: the activity
     * finishes when registering, otherwise the form returns to view mode.
     */
    private void createAlertDialog(final String title, final String msg) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setMessage(msg)
                .setTitle(title);

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                if (mRegister) {
                    getActivity().finish();
                } else {
                    setEnabled(false);
                }
            }
        });

        builder.setPositiveButton(R.string.generic_ok, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                if (mRegister) {
                    getActivity().finish();
                } else {
                    setEnabled(false);
                }
            }
        });
        mDialog = builder.create();
    }

    /**
     * Copies mCustomer into the inputs. It does nothing before the customer is loaded or the views
     * exist. It runs after loading and on cancel to discard edits.
     */
    private void setFieldData() {
        if (mCustomer == null || mBirthDay == null) {
            return;
        }
        mBirthDay.setText(mCustomer.getBirthday());
        mFirstName.setText(mCustomer.getFirstName());
        mLastName.setText(mCustomer.getLastName());
        mAddress.setText(mCustomer.getAddress());
        String zipCode = mCustomer.getZipCode();
        // A stored zip code of "0" is shown as an empty field.
        if (zipCode.equals("0")) {
            zipCode = "";
        }
        mZipcode.setText(zipCode);
        mTown.setText(mCustomer.getCity());
        mEmail.setText(mCustomer.getEmail());
        mPhone.setText(mCustomer.getMobile());
        mCode.setText(mCustomer.getCode());
        String gender = mCustomer.getGender();
        // Null, empty or "none" selects position 0; an unrecognised value leaves the spinner where
        // it was.
        if (gender == null || gender.isEmpty() || gender.equals("none")) {
            mGender.setSelection(0);
        } else if (gender.equals("male")) {
            mGender.setSelection(1);
        } else if (gender.equals("female")) {
            mGender.setSelection(2);
        }
    }

    /**
     * Reached once every validation has passed. With no customer, it only closes the loading
     * dialog and makes the save button usable again.
     */
    private void saveCustomer() {
        if (mCustomer == null) {
            showLoadingIndicator(false);
            mSaveButton.setEnabled(true);
            mSaveButton.getBackground().setColorFilter(null);
            return;
        }
        String birthday = mBirthDay.getText().toString();
        // An empty birthday is sent as null rather than as an empty string.
        if (birthday.isEmpty()) {
            birthday = null;
        }
        mCustomer.setBirthday(birthday);
        mCustomer.setFirstName(mFirstName.getText().toString());
        mCustomer.setLastName(mLastName.getText().toString());
        mCustomer.setAddress(mAddress.getText().toString());
        mCustomer.setZipCode(mZipcode.getText().toString());
        mCustomer.setCity(mTown.getText().toString());
        mCustomer.setCode(mCode.getText().toString());
        mCustomer.setEmail(mEmail.getText().toString());
        mCustomer.setMobile(mPhone.getText().toString());

        if (mOptInCheckBoxes != null) {
            for (CheckBox view : mOptInCheckBoxes) {
                // Each opt-in is stored under its checkbox tag, the full "optin-" field name.
                mCustomer.setOptInValue((String) view.getTag(), view.isChecked());
            }
        }

        int genderPos = mGender.getSelectedItemPosition();
        if (genderPos == 1) {
            mCustomer.setGender(CustomerInfo.Gender.MALE);
        } else if (genderPos == 2) {
            mCustomer.setGender(CustomerInfo.Gender.FEMALE);
        } else {
            mCustomer.setGender(CustomerInfo.Gender.NONE);
        }

        // Create or save the profile.
        if (mRegister) {
            // Registers with the configured activation method. On success the server's message
            // appears in a dialog whose OK or cancel finishes the activity.
            String activationMethod = mGoLoyalCore.getProperties().getActivationMethod();
            mGoLoyalCore.getWebApi().register(mCustomer, activationMethod, new ResponseCallback<BasicResponse>() {
                @Override
                public void onSuccess(final BasicResponse result) {
                    mSaveButton.setEnabled(true);
                    mSaveButton.getBackground().setColorFilter(null);
                    createAlertDialog(getString(R.string.profile_alert_title), result.getMsg());
                    mDialog.show();
                    showLoadingIndicator(false);

                    // Create an anonymous sessionID and store it in the preferences.
                    mGoLoyalCore.getWebApi().createAnonymous(new ResponseCallback<String>() {
                        @Override
                        public void onSuccess(final String result) {
                            Preferences.setAnonymousId(result);
                            mGoLoyalCore.setSessionId(result);
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMessage) {
                            Preferences.setAnonymousId("");
                            Log.d(TAG, "createAnonymous call failed: " + errorCode + " - " + errorMessage);
                            mErrorHandler.handle(errorCode, errorMessage);
                            showLoadingIndicator(false);
                        }
                    });
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    showLoadingIndicator(false);
                    mSaveButton.setEnabled(true);
                    mSaveButton.getBackground().setColorFilter(null);
                    Log.d(TAG, "register call failed: " + errorCode + " - " + errorMessage);
                    mErrorHandler.handle(errorCode, errorMessage);
                }
            });
        } else {
            // On success the form returns to view mode, the button is made usable for the next
            // edit, and progress is fetched again for the saved data.
            mGoLoyalCore.getWebApi().updateProfile(mCustomer, new ResponseCallback<BasicResponse>() {
                @Override
                public void onSuccess(final BasicResponse result) {
                    setEnabled(false);
                    mSaveButton.setEnabled(true);
                    mSaveButton.getBackground().setColorFilter(null);
                    showToast(getString(R.string.profile_saved));
                    getProgress();
                    showLoadingIndicator(false);
                }

                @Override
                public void onError(final int errorCode, final String errorMessage) {
                    showLoadingIndicator(false);
                    mSaveButton.setEnabled(true);
                    mSaveButton.getBackground().setColorFilter(null);
                    Log.d(TAG, "updateProfile call failed: " + errorCode + " - " + errorMessage);
                    mErrorHandler.handle(errorCode, errorMessage);
                }
            });
        }
    }

    private void showLoadingIndicator(final boolean show) {
        showLoadingIndicator(show, null);
    }

    private void showLoadingIndicator(final boolean show, final String msg) {
        // Without a message, the text follows the mode: registering or saving. Passing false hides
        // the dialog.
        if (show) {
            if (msg == null) {
                if (mRegister) {
                    displayProgressDialog(true, null, getString(R.string.profile_registering));
                } else {
                    displayProgressDialog(true, null, getString(R.string.profile_saving));
                }
            } else {
                displayProgressDialog(true, null, msg);
            }

        } else {
            displayProgressDialog(false);
        }
    }

    /**
     * Walks the inputs from last to first, carrying the id of the nearest shown input after the
     * current one. Hidden inputs are skipped, so a shown input points past them. With all shown,
     * the code input gets Done, town gets Next pointing to code, and so on up to first name. Done
     * goes only to the final list entry. A shown input with no shown input after it keeps
     * focusForwardId 0.
     */
    private void setFocusForwards() {
        int focusForwardId = 0;
        for (int i = mEditTexts.size() - 1; i >= 0; i--) {
            EditText et = mEditTexts.get(i);
            if (et.isShown()) {
                if (i == mEditTexts.size() - 1) {
                    et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                } else {
                    et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    et.setNextFocusForwardId(focusForwardId);
                }
                focusForwardId = et.getId();
            }
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    /**
     * Replaces the shared properties for every instance, existing ones included.
     */
    public static void setFragmentProperties(FragmentProperties fragmentProperties) {
        mFragProps = fragmentProperties;
    }
}
