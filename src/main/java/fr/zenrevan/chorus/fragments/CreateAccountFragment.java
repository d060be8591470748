/*
 * Runs the first step of account creation: a form with gender, newsletter opt-in, mail, mobile,
 * password fields, up to two terms checkboxes and a policy shown in a WebView. Which fields appear
 * depends on Config.PARAM_Type_CGU and on the stored center's mobile type. The host's
 * create-account manager supplies the last known user, applied in onCreateView for Facebook users
 * and again in onViewStateRestored for every user. That user fills mUser and decides through
 * mSetPassword whether password entry is required. The host calls onSubmit, which checks and
 * copies the form through saveLoginData and then creates or updates the account, moving to the
 * brand step on success. The terms checkboxes drive the form's validity through setFormValidation.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.trello.rxlifecycle2.components.support.RxFragment;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CGUActivity;
import fr.zenrevan.chorus.activities.starting.CreateAccountActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.model.User.Gender;
import fr.zenrevan.chorus.model.User.UserStatus;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.interfaces.ICreateAccountManagerProvider;
import fr.zenrevan.chorus.util.UiUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

import static fr.zenrevan.chorus.model.Center.MobileFieldType.INVISIBLE;
import static fr.zenrevan.chorus.model.Center.MobileFieldType.MANDATORY;
import static fr.zenrevan.chorus.model.Center.MobileFieldType.VISIBLE;

public class CreateAccountFragment extends RxFragment implements View.OnFocusChangeListener, View.OnClickListener, CreateAccountActivity.ICreateAccountChild {
    @SuppressWarnings("unused")
    private static final String TAG = "CreateAccountFragment";

    /**
     * Set from the manager's last state and mutated by saveLoginData. While it is still null,
     * saveLoginData rejects the form.
     */
    private User mUser;
    /**
     * True when the password fields are shown, must be filled and must match. False for Facebook
     * users and for users whose stored password is non-empty.
     */
    private boolean mSetPassword;

    private CheckedTextView mMale;
    private CheckedTextView mFemale;

    private EditText mMail;
    private EditText mMobile;
    private EditText mPassword;
    private EditText mPasswordConfirm;

    /**
     * Replaced in onCreateView by the center's value. When it is INVISIBLE, saveLoginData sends a
     * null mobile.
     */
    private Center.MobileFieldType mobileType = Center.MobileFieldType.INVISIBLE;
    private CheckedTextView mOptin;
    /**
     * The last EditText that gained focus; it is kept after focus moves on, so taps on checkboxes
     * and links can still close the keyboard for it.
     */
    private EditText mFocusedEditText;

    private LinearLayout mGroupCGU1;
    private LinearLayout mGroupCGU2;
    private CheckedTextView mCGU1;
    private CheckedTextView mCGU2;
    private TextView mLinkCGU1;
    private TextView mLinkCGU2;

    private ICreateAccountManagerProvider mCreateAccount;

    private WebView mContentPolicy;

    /**
     * All manager calls and step navigation go through the host, so a host missing
     * ICreateAccountManagerProvider is rejected with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ICreateAccountManagerProvider) {
            mCreateAccount = (ICreateAccountManagerProvider) context;
        } else {
            throw new RuntimeException("Parent context must implement ICreateAccountManagerProvider interface");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        mMale = view.findViewById(R.id.create_check_man);
        mFemale = view.findViewById(R.id.create_check_female);

        mMale.setOnClickListener(this);
        mFemale.setOnClickListener(this);

        mOptin = view.findViewById(R.id.create_optin);
        mOptin.setOnClickListener(this);

        mGroupCGU1 = view.findViewById(R.id.groupCGU1);
        mCGU1 = view.findViewById(R.id.cgu1);
        mCGU1.setOnClickListener(this);
        mLinkCGU1 = view.findViewById(R.id.linkCGU1);
        mLinkCGU1.setOnClickListener(this);
        // The whole label is underlined so it reads as a link; the tap itself is handled in
        // onClick.
        SpannableString content1 = new SpannableString(getResources().getString(R.string.cgu1));
        content1.setSpan(new UnderlineSpan(), 0, content1.length(), 0);
        mLinkCGU1.setText(content1);


        mGroupCGU2 = view.findViewById(R.id.groupCGU2);
        mCGU2 = view.findViewById(R.id.cgu2);
        mCGU2.setOnClickListener(this);
        mLinkCGU2 = view.findViewById(R.id.linkCGU2);
        mLinkCGU2.setOnClickListener(this);
        SpannableString content2 = new SpannableString(getResources().getString(R.string.cgu2));
        content2.setSpan(new UnderlineSpan(), 0, content2.length(), 0);
        mLinkCGU2.setText(content2);

        // A value of 0 shows only the first terms group, 1 shows both groups, and any other value
        // hides both. updateValidateButtonDependingCGU uses the same three cases.
        if (Config.PARAM_Type_CGU == 0) {
            mGroupCGU1.setVisibility(View.VISIBLE);
            mGroupCGU2.setVisibility(View.GONE);
        } else if (Config.PARAM_Type_CGU == 1) {
            mGroupCGU1.setVisibility(View.VISIBLE);
            mGroupCGU2.setVisibility(View.VISIBLE);

        } else {
            mGroupCGU1.setVisibility(View.GONE);
            mGroupCGU2.setVisibility(View.GONE);
        }

        mMail = view.findViewById(R.id.create_mail);
        mMail.setOnFocusChangeListener(this);

        mMobile = view.findViewById(R.id.create_mobile);
        mMobile.setOnFocusChangeListener(this);

        mPassword = view.findViewById(R.id.create_password);
        mPassword.setOnFocusChangeListener(this);

        mPasswordConfirm = view.findViewById(R.id.create_confirm_password);
        mPasswordConfirm.setOnFocusChangeListener(this);

        // A mobile type outside the three known values is only logged, and the field's layout
        // visibility is left as inflated.
        mobileType = SharedPreferencesStorage.getCenter().getMobileType();
        if (mobileType == INVISIBLE) {
            mMobile.setVisibility(View.GONE);
        } else if (mobileType == VISIBLE) {
            mMobile.setVisibility(View.VISIBLE);
            mMobile.setHint(R.string.mobile);
        } else if (mobileType == MANDATORY) {
            mMobile.setVisibility(View.VISIBLE);
            mMobile.setHint(R.string.mobile_mandatory);
        } else {
            Timber.w("MobileType non pris en charge '" + mobileType);
        }

        mContentPolicy = view.findViewById(R.id.policy_container);
        final Context context = getContext();
        // Returning true consumes the navigation, so the WebView itself does not load that URL.
        mContentPolicy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // cgu://<type> links open the matching terms screen, web links go to the browser
                final String param = "cgu://";
                String lowerUrl = url.toLowerCase();
                if (lowerUrl.startsWith(param)) {
                    String ct = lowerUrl.substring(param.length());
                    int cguType = Integer.parseInt(ct);

                    Intent intent = CGUActivity.buildWithParams(context, cguType, "");
                    context.startActivity(intent);
                    return true;
                } else if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        // Reports the current checkbox state to the manager before any tap, so the form starts
        // invalid whenever a required box is unchecked.
        updateValidateButtonDependingCGU();

        Center center = SharedPreferencesStorage.getCenter();
        // A single space replaces a missing center or a null or empty policy, so the template
        // always receives non-empty content.
        String policy = center != null ? center.getNewsletterPolicy() : " ";
        if (policy == null || policy.length() == 0) {
            policy = " ";
        }
        String html = Config.buildTitleContentHTMLString(getContext().getAssets(), "template_policy.html", "", policy);
        mContentPolicy.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        // Only Facebook users are applied at this point: the password fields are hidden and the
        // mail is prefilled. Every state is applied again in onViewStateRestored.
        mCreateAccount.getCreateAccountManager().getLastState()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        user -> {
                            if (user.isTypeFacebook()) {
                                mUser = user;
                                mUser.setTypeFacebook();

                                mPassword.setVisibility(View.GONE);
                                mPasswordConfirm.setVisibility(View.GONE);
                                mSetPassword = false;

                                mMail.setText(user.getMail());

                            }
                        },
                        RxException::propagate);

        return view;
    }

    /**
     * Runs each time view state is restored and overwrites the form from the manager's last state.
     * A non-Facebook user with UNKNOWN status is replaced by a fresh User with UNKNOWN status and
     * a required password. Any other user has the form filled from its data.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        mCreateAccount.getCreateAccountManager().getLastState()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        user -> {
                            mUser = user;

                            if (mUser.isTypeFacebook()) {
                                mUser.setTypeFacebook();
                            }

                            if (mUser.getStatus() == UserStatus.UNKNOWN && !mUser.isTypeFacebook()) {
                                mUser = new User();
                                mUser.setStatus(UserStatus.UNKNOWN);
                                mSetPassword = true;
                            } else {
                                if (mUser.getGender() == Gender.MALE) {
                                    mMale.setChecked(true);
                                    mFemale.setChecked(false);
                                } else if (mUser.getGender() == Gender.FEMALE) {
                                    mMale.setChecked(false);
                                    mFemale.setChecked(true);
                                } else {
                                    mMale.setChecked(false);
                                    mFemale.setChecked(false);
                                }

                                if (mUser.getReceiveNewsletter()) {
                                    mOptin.setChecked(true);
                                } else {
                                    mOptin.setChecked(false);
                                }

                                mMail.setText(mUser.getMail());
                                mMobile.setText(mUser.getMobile());

                                if (mUser.isTypeFacebook()) {
                                    mPassword.setVisibility(View.GONE);
                                    mPasswordConfirm.setVisibility(View.GONE);
                                    mSetPassword = false;
                                } else if (mUser.getPassword() == null || mUser.getPassword().isEmpty()) {
                                    mSetPassword = true;

                                    mPassword.setVisibility(View.VISIBLE);
                                    mPasswordConfirm.setVisibility(View.VISIBLE);
                                } else {
                                    mPassword.setVisibility(View.GONE);
                                    mPasswordConfirm.setVisibility(View.GONE);
                                    mSetPassword = false;
                                }
                                // Both terms boxes are cleared on every restore, so under types 0
                                // and 1 the user must accept again before the form becomes valid.
                                mCGU1.setChecked(false);
                                mCGU2.setChecked(false);
                                updateValidateButtonDependingCGU();
                            }
                        },
                        RxException::propagate);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only gains of focus are recorded; losing focus does not clear the field.
        if (view instanceof EditText && hasFocus) {
            mFocusedEditText = (EditText) view;
        }
    }

    /**
     * The two gender boxes act as a pair: tapping the checked one keeps it checked, and both are
     * never checked at once. The opt-in and terms boxes toggle, and the terms boxes also
     * re-evaluate form validity. Every branch first closes the keyboard of the last focused field.
     */
    @Override
    public void onClick(View v) {
        if (v == mMale) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getContext(), mFocusedEditText);
            }

            if (!mMale.isChecked()) {
                mMale.setChecked(true);
                mFemale.setChecked(false);
            }

        } else if (v == mFemale) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getContext(), mFocusedEditText);
            }

            if (!mFemale.isChecked()) {
                mFemale.setChecked(true);
                mMale.setChecked(false);
            }
        } else if (v == mOptin) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getContext(), mFocusedEditText);
            }

            mOptin.setChecked(!mOptin.isChecked());
        } else if (v == mCGU1) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getContext(), mFocusedEditText);
            }

            mCGU1.setChecked(!mCGU1.isChecked());
            updateValidateButtonDependingCGU();

        } else if (v == mCGU2) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getContext(), mFocusedEditText);
            }

            mCGU2.setChecked(!mCGU2.isChecked());
            updateValidateButtonDependingCGU();

        } else if (v == mLinkCGU1) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getContext(), mFocusedEditText);
            }

            // These two links pass fixed types (2 and 7) and the terms title string, whereas
            // policy links carry their type in the URL with an empty title.
            Intent intent = CGUActivity.buildWithParams(getContext(), 2, getString(R.string.cgu));
            getActivity().startActivity(intent);
        } else if (v == mLinkCGU2) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getContext(), mFocusedEditText);
            }

            Intent intent = CGUActivity.buildWithParams(getContext(), 7, getString(R.string.cgu));
            getActivity().startActivity(intent);
        }
    }

    /**
     * With type 0 only the first box is required, and with type 1 both are. For example, type 1
     * with only the first box checked gives false. Any other type leaves the form valid, since no
     * terms are shown.
     */
    private void updateValidateButtonDependingCGU() {
        boolean isReadCgu1 = mCGU1.isChecked();
        boolean isReadCgu2 = mCGU2.isChecked();
        boolean validCgu = true;
        if (Config.PARAM_Type_CGU == 0) {
            validCgu = isReadCgu1;
        } else if (Config.PARAM_Type_CGU == 1) {
            validCgu = isReadCgu1 && isReadCgu2;
        }
        mCreateAccount.getCreateAccountManager().setFormValidation(validCgu);
    }

    /**
     * Checks the form in order: required fields, mail format, then password match, stopping with a
     * toast at the first failure. Only when all checks pass are the values copied into mUser.
     * onSubmit relies on a true result meaning mUser is non-null.
     */
    public boolean saveLoginData() {
        if (mFocusedEditText != null) {
            UiUtils.hideKeyboard(getContext(), mFocusedEditText);
        }

        String mail = mMail.getText().toString();
        String mobile = mMobile.getText().toString();
        if (mobileType == INVISIBLE) {
            mobile = null;
        }
        String password = mPassword.getText().toString();
        String passwordConfirm = mPasswordConfirm.getText().toString();
        boolean male = mMale.isChecked();
        boolean female = mFemale.isChecked();
        boolean optin = mOptin.isChecked();

        // Empty password fields fail here when mUser is null or when the password fields are in
        // use.
        if (TextUtils.isEmpty(mail) || (mobileType == MANDATORY && TextUtils.isEmpty(mobile)) || ((TextUtils.isEmpty(password) || TextUtils.isEmpty(passwordConfirm)) && (mUser == null || mSetPassword))) {
            Toast.makeText(getContext(), R.string.fill_edit_text, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            Toast.makeText(getContext(), R.string.not_valid_mail_address, Toast.LENGTH_SHORT).show();
            return false;
        }


        // When no password is being set, the typed values are neither compared nor copied.
        if (mSetPassword && !password.equals(passwordConfirm)) {
            Toast.makeText(getActivity(), R.string.incorrect_password_confirmation, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (mUser != null) {
            mUser.setMail(mail);
            if (mSetPassword) mUser.setPassword(password);
            mUser.setMobile(mobile);
            mUser.setReceiveNewsletter(optin);

            // If neither gender box is checked, the gender is stored as UNKNOWN.
            if (male) {
                mUser.setGender(Gender.MALE);
            } else if (female) {
                mUser.setGender(Gender.FEMALE);
            } else {
                mUser.setGender(Gender.UNKNOWN);
            }

            // The mail/password login type is set only when no type is set yet, so Facebook users
            // keep theirs.
            if (!( mUser.isTypeFacebook() || mUser.isTypeMailPassword() )){
                mUser.setTypeMailPassword();
            }
            return true;

        } else {
            Timber.w("Invalid mUser - should not be arrive !!");
            Toast.makeText(getContext(), R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void onSubmit() {
        // Validation is turned off while the submission runs. The already-exists branch and the
        // local failure branch turn it back on from the terms state.
        mCreateAccount.getCreateAccountManager().setFormValidation(false);

        if (saveLoginData()) {
            // Users with UNKNOWN or NEED_USER_INFO status get a new account; any other status
            // updates the existing one. In both cases success moves to the brand step.
            if (mUser.getStatus() == UserStatus.UNKNOWN || mUser.getStatus() == UserStatus.NEED_USER_INFO) {
                mCreateAccount.getCreateAccountManager().createAccount(mUser)
                        .compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                status -> {
                                    switch (status) {
                                        case SUCCESS:
                                            mCreateAccount.showChooseBrandStep();
                                            break;

                                        case MISSING_PHONE_OR_EMAIL:
                                            mCreateAccount.hideProgress();
                                            Toast.makeText(getContext(), R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                                            break;
                                        case EMAIL_ALREADY_EXIST:
                                        case LOGIN_ALREADY_EXIST:
                                            mCreateAccount.hideProgress();
                                            Toast.makeText(getContext(), R.string.email_already_used, Toast.LENGTH_SHORT).show();
                                            updateValidateButtonDependingCGU();
                                            break;
                                        // Unlisted statuses leave validation off, and the toast
                                        // uses the application context.
                                        default:
                                            Toast.makeText(App.getAppContext(), R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                                            mCreateAccount.getCreateAccountManager().setFormValidation(false);
                                            mCreateAccount.hideProgress();
                                    }
                                },
                                RxException::propagate);
            } else {
                mCreateAccount.getCreateAccountManager().updateAccount(mUser)
                        .compose(bindToLifecycle())
                        .subscribe(
                                () -> mCreateAccount.showChooseBrandStep(),
                                RxException::propagate);
            }
        } else {
            // A rejected form restores validity from the terms boxes and releases the host's
            // progress.
            Toast.makeText(getContext(), R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
            updateValidateButtonDependingCGU();
            mCreateAccount.hideProgress();
        }
    }

    /**
     * This fragment is step 1. It shows the mandatory-field label, and its onBackPressed returns
     * false, leaving back presses unhandled here.
     */
    @Override
    public int getStep() {
        return 1;
    }

    @Override
    public int getTitle() {
        return R.string.nd_my_space;
    }

    @Override
    public boolean isMandatoryLabelVisible() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
