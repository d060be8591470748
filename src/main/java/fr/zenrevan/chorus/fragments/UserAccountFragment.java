/*
 * Shows and edits the signed-in user's profile form inside a tab hosted by a parent fragment. The
 * form loads through refresh, which stores the session user as the account manager's temporary
 * profile, then loadData reads it back and readProfileSuccess fills the views. Saving goes from
 * the confirm click through performUpdate and areParametersValid to updateProfile, which copies
 * the form onto the temporary profile with readData and sends it with updateAccount.
 * readProfileSuccess sets mobileType, which the validator later reads, and onFocusChange records
 * the last focused field so click handlers can hide the keyboard. Every Rx chain here is bound to
 * the fragment lifecycle.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.trello.rxlifecycle2.components.support.RxFragment;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CGUActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.interfaces.IFragmentHost;
import fr.zenrevan.chorus.interfaces.ITab;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.exceptions.UnknownOrUnhandleException;
import fr.zenrevan.chorus.network.interfaces.IAccount;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.StrictModeUtils;
import fr.zenrevan.chorus.util.UiUtils;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own click and focus listener, and onClick tells the sources apart by comparing
 * references with the view fields. Those fields are bound in onCreateView and are treated as
 * non-null from then on.
 */
public class UserAccountFragment extends RxFragment implements View.OnClickListener, View.OnFocusChangeListener, ITab {

    private static final String TAG = UserAccountFragment.class.getSimpleName();

    private ViewGroup mLayoutContainer;
    private EditText mEditTextLastName;
    private EditText mEditTextFirstName;
    private EditText mEditTextAddress;
    private EditText mEditTextPostcode;
    private EditText mEditTextTown;
    private EditText mEditTextMobile;
    private EditText mEditTextMail;
    private CheckedTextView mCheckedTextViewAcceptReceiveCenterSms;
    private CheckedTextView mCheckedTextViewAcceptReceiveCenterNewsletter;
    private CheckedTextView mFemale, mMale;

    /**
     * Stays null until the first profile load. The confirm button only gets its click listener in
     * readProfileSuccess, which sets this first, so validation always sees a loaded value.
     */
    private Center.MobileFieldType mobileType;
    private Button mButtonConfirm;
    /**
     * Holds the last EditText that gained focus. Losing focus never clears it, so it can name a
     * field that is no longer focused. It is only passed to UiUtils.hideKeyboard.
     */
    private EditText mFocusedEditText;
    private SmoothProgressBar mProgressBar;
    private TextView mButtonChangePassword;
    private LinearLayout mGroupCGU1, mGroupCGU2;
    private CheckedTextView mCGU1, mCGU2;
    private TextView mLinkCGU1, mLinkCGU2;
    private WebView mContentPolicy;

    /**
     * Taken from the parent fragment in onAttach and used to swap in ChangePasswordFragment.
     */
    private IFragmentHost fragmentHost;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible triggers a reload, and hiding the tab does nothing.
        if (isVisibleToUser) {
            onActive();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A null parent also fails this instanceof test, so the fragment must be nested in a
        // parent fragment that implements IFragmentHost or attaching throws.
        if (!(getParentFragment() instanceof IFragmentHost)) {
            throw new RuntimeException("Parent fragment must implement IFragmentHost interface to provide callback method");
        }
        fragmentHost = (IFragmentHost) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        StrictModeUtils.startIfDebugBuild();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_account, container, false);

        mLayoutContainer = rootView.findViewById(R.id.layout_container);

        mMale = rootView.findViewById(R.id.create_check_man);
        mFemale = rootView.findViewById(R.id.create_check_female);

        // The gender pair gets its listeners here rather than in readProfileSuccess, so it
        // responds even before the profile has loaded.
        mMale.setOnClickListener(this);
        mFemale.setOnClickListener(this);

        mEditTextLastName = rootView.findViewById(R.id.edit_text_last_name);
        mEditTextFirstName = rootView.findViewById(R.id.edit_text_first_name);
        mEditTextAddress = rootView.findViewById(R.id.edit_text_address);
        mEditTextPostcode = rootView.findViewById(R.id.edit_text_postcode);
        mEditTextTown = rootView.findViewById(R.id.edit_text_town);
        mEditTextMobile = rootView.findViewById(R.id.edit_text_mobile);
        mEditTextMail = rootView.findViewById(R.id.edit_text_mail);
        mCheckedTextViewAcceptReceiveCenterSms = rootView.findViewById(R.id.checked_text_view_accept_receive_center_sms);
        mCheckedTextViewAcceptReceiveCenterNewsletter = rootView.findViewById(R.id.checked_text_view_accept_receive_center_newsletter);

        mButtonConfirm = rootView.findViewById(R.id.button_confirm);

        mProgressBar = rootView.findViewById(android.R.id.progress);
        // Tints the progress bar with the main color of the center held in
        // SharedPreferencesStorage.
        mProgressBar.setSmoothProgressDrawableColor(SharedPreferencesStorage.getCenter().getMainColor());

        //change password
        mButtonChangePassword = rootView.findViewById(R.id.button_change_pwd);
        String buttonChangePasswordString = getString(R.string.change_password);
        SpannableString spannableString = new SpannableString(buttonChangePasswordString);
        // Underlines the whole label so the plain TextView reads as a link.
        spannableString.setSpan(new UnderlineSpan(), 0, buttonChangePasswordString.length(), 0);
        mButtonChangePassword.setText(spannableString);

        // CGU 1
        mGroupCGU1 = rootView.findViewById(R.id.groupCGU1);
        mCGU1 = rootView.findViewById(R.id.cgu1);
        // Both acknowledgement boxes are forced checked and made unclickable, so they only
        // display. The link next to each one opens the document.
        mCGU1.setChecked(true);
        mCGU1.setClickable(false);
        mLinkCGU1 = rootView.findViewById(R.id.linkCGU1);
        mLinkCGU1.setOnClickListener(this);
        SpannableString inscription = new SpannableString(getResources().getString(R.string.cgu1));
        inscription.setSpan(new UnderlineSpan(), 0, inscription.length(), 0);
        mLinkCGU1.setText(inscription);

        // CGU 2
        mGroupCGU2 = rootView.findViewById(R.id.groupCGU2);
        mCGU2 = rootView.findViewById(R.id.cgu2);
        mCGU2.setChecked(true);
        mCGU2.setClickable(false);
        mLinkCGU2 = rootView.findViewById(R.id.linkCGU2);
        mLinkCGU2.setOnClickListener(this);
        SpannableString inscription2 = new SpannableString(getResources().getString(R.string.cgu2));
        inscription2.setSpan(new UnderlineSpan(), 0, inscription2.length(), 0);
        mLinkCGU2.setText(inscription2);

        // PARAM_Type_CGU chooses the groups shown: 0 shows the first only, 1 shows both, and any
        // other value hides both.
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
        // Must run after the two checked text views are bound above, because it sets their text.
        initCenterCheckedTextViews();

        //Policy
        mContentPolicy = (WebView) rootView.findViewById(R.id.policy_container);
        Context context = rootView.getContext();
        final Context fContext = context;
        mContentPolicy.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Lowercasing is only used to match the scheme. The http branch parses the
                // original url, so its case is kept.
                String lowerCaseUrl = url.toLowerCase();
                if (lowerCaseUrl.startsWith("cgu://")) {
                    int index = Integer.parseInt(lowerCaseUrl.substring("cgu://".length()));
                    Intent intent = CGUActivity.buildWithParams(fContext, index, "");
                    fContext.startActivity(intent);
                    return true;
                } else if (lowerCaseUrl.startsWith("http://") || lowerCaseUrl.startsWith("https://")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    fContext.startActivity(intent);
                    return true;
                }
                return false;
            }
        });

        Center center = SharedPreferencesStorage.getCenter();
        // A missing center, or a null or empty policy, falls back to a single space, so the
        // template always gets non-empty content.
        String policyContent = center != null ? center.getNewsletterPolicy() : " ";
        policyContent = policyContent == null || policyContent.length() == 0 ? " " : policyContent;
        String content = Config.buildTitleContentHTMLString(context.getAssets(), "template_policy.html", "", policyContent);
        // With a null base URL, relative links in the template are not resolved against any site,
        // and the interception above handles navigation.
        mContentPolicy.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The form also reloads on menu close and in onActive. Each reload rewrites every field
        // from the stored profile, so unsaved edits are replaced.
        refresh();
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        refresh();
    }

    /**
     * The session user is stored as the temporary profile, and setTemporaryProfile returns a
     * Completable, hence flatMapCompletable. loadData runs only after it completes. Any failure
     * goes to RxException.propagate, and then the form is not reloaded.
     */
    private void refresh() {
        App.getApplication().getSessionManager().getUser()
                .compose(bindToLifecycle())
                .flatMapCompletable(user -> App.getApplication().getAccountManager().setTemporaryProfile(user))
                .subscribe(this::loadData, RxException::propagate);
    }

    /**
     * Moves to the main thread before readProfileSuccess touches views. No error consumer is
     * given, so a failure goes to RxJavaPlugins' global error handler.
     */
    private void loadData() {
        App.getApplication().getAccountManager().getTemporaryProfile()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::readProfileSuccess);
    }

    /**
     * Also wires the confirm button, so saving only becomes possible after the first successful
     * load. The change-password button is shown only for mail/password logins and hidden for
     * Facebook logins. Any other login type keeps its current visibility.
     */
    private void readProfileSuccess(User profile) {
        // set button
        mButtonConfirm.setText(R.string.validate);
        mButtonConfirm.setOnClickListener(this);

        // if login by pwd, set can edit change password else disappear
        if (profile.isTypeMailPassword()) {
            mButtonChangePassword.setOnClickListener(this);
            mButtonChangePassword.setVisibility(View.VISIBLE);
        } else if (profile.isTypeFacebook()) {
            mButtonChangePassword.setVisibility(View.GONE);
        }

        // init childView that need to stroke keyboard
        for(int i=0;i<mLayoutContainer.getChildCount();i++){
            if(mLayoutContainer.getChildAt(i) instanceof EditText){
                mLayoutContainer.getChildAt(i).setOnFocusChangeListener(this);
            }
            else if(mLayoutContainer.getChildAt(i) instanceof CheckedTextView){
                mLayoutContainer.getChildAt(i).setOnClickListener(this);
            }
        }

        // set data
        mFemale.setChecked(profile.getGender() == User.Gender.FEMALE);
        mMale.setChecked(profile.getGender() == User.Gender.MALE);

        // Read again from the stored center on every load. A value matching none of the three
        // branches leaves the mobile field's visibility and hint as they were.
        mobileType = SharedPreferencesStorage.getCenter().getMobileType();

        if (mobileType == Center.MobileFieldType.INVISIBLE) {
            mEditTextMobile.setVisibility(View.GONE);
        } else if (mobileType == Center.MobileFieldType.VISIBLE) {
            mEditTextMobile.setVisibility(View.VISIBLE);
            mEditTextMobile.setHint(R.string.mobile);
        } else if (mobileType == Center.MobileFieldType.MANDATORY) {
            mEditTextMobile.setVisibility(View.VISIBLE);
            mEditTextMobile.setHint(R.string.mobile_mandatory);
        }

        // Null, empty or whitespace-only values such as "  " become "", which clears text left
        // over from an earlier load.
        if (StringUtils.isNotBlank(profile.getLastName())) {
            mEditTextLastName.setText(profile.getLastName());
        } else {
            mEditTextLastName.setText("");
        }

        if (StringUtils.isNotBlank(profile.getFirstName())) {
            mEditTextFirstName.setText(profile.getFirstName());
        } else {
            mEditTextFirstName.setText("");
        }

        if (StringUtils.isNotBlank(profile.getAddress())) {
            mEditTextAddress.setText(profile.getAddress());
        } else {
            mEditTextAddress.setText("");
        }

        if (StringUtils.isNotBlank(profile.getPostCode())) {
            mEditTextPostcode.setText(profile.getPostCode());
        } else {
            mEditTextPostcode.setText("");
        }

        if (StringUtils.isNotBlank(profile.getTown())) {
            mEditTextTown.setText(profile.getTown());
        } else {
            mEditTextTown.setText("");
        }

        if (StringUtils.isNotBlank(profile.getMobile())) {
            mEditTextMobile.setText(profile.getMobile());
        } else {
            mEditTextMobile.setText("");
        }

        if (StringUtils.isNotBlank(profile.getMail())) {
            mEditTextMail.setText(profile.getMail());
        } else {
            mEditTextMail.setText("");
        }

        mCheckedTextViewAcceptReceiveCenterNewsletter.setChecked(profile.getReceiveNewsletter());
        mCheckedTextViewAcceptReceiveCenterSms.setChecked(profile.getReceiveSms());
    }

    /**
     * defer runs the body when subscribed, and subscribeOn puts that on the main thread, so the
     * method can be called from any thread. The keyboard is hidden before the bar appears.
     */
    private void showProgress() {
        Completable.defer(() -> {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getActivity(), mFocusedEditText);
            }
            mProgressBar.setVisibility(View.VISIBLE);
            return Completable.complete();
        })
                .compose(bindToLifecycle())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {}, RxException::propagate);
    }

    private void hideProgress() {
        Completable.defer(() -> {
            // INVISIBLE, not GONE, keeps the bar's space in the layout, so the form does not
            // shift.
            mProgressBar.setVisibility(View.INVISIBLE);
            return Completable.complete();
        })
                .compose(bindToLifecycle())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {}, RxException::propagate);
    }

    /**
     * Steps run in order: show progress, fetch the temporary profile, overwrite its fields from
     * the form, then send it with updateAccount, which emits a status. SUCCESS resets the stored
     * current position and toasts a confirmation. The listed error statuses toast their own
     * message.
     */
    private void updateProfile() {
        showProgress();

        IAccount accountManager = App.getApplication().getAccountManager();
        App.getApplication().getAccountManager().getTemporaryProfile()
                .compose(bindToLifecycle())
                .flatMap(this::readData)
                .flatMap(accountManager::updateAccount)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        status -> {
                            hideProgress();

                            // Both the success and the error paths call hideProgress first, so the
                            // bar never stays visible after a reply.
                            switch (status) {
                                case SUCCESS:
                                    SharedPreferencesStorage.resetCurrentPos();
                                    showToast(getString(R.string.update_succeeded));
                                    break;
                                case MISSING_PHONE_OR_EMAIL:
                                case EMAIL_ALREADY_EXIST:
                                case LOGIN_ALREADY_EXIST:
                                case MOBILE_ALREADY_EXIST:
                                case INCORRECT_MOBILE_FORMAT:
                                    showToast(status.getMessage());
                                    break;
                                default:
                                    // This is thrown inside the success consumer, so it does not
                                    // reach the error lambda below. hideProgress has already run.
                                    throw new UnknownOrUnhandleException("other unhandled response status");
                            }
                        }, throwable -> {
                            hideProgress();
                            RxException.propagate(throwable);
                        });
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Changes the given profile in place and returns it. A checked male box wins over female, and
     * if neither is checked the gender is UNKNOWN. Mobile is copied only when non-blank, so
     * clearing the field keeps the number already on the profile: a stored "123" with an empty
     * field stays "123".
     */
    private Single<User> readData(User profile) {
        return Single.just(profile)
                .map(p -> {
                    if (mMale.isChecked()) {
                        p.setGender(User.Gender.MALE);
                    } else if (mFemale.isChecked()) {
                        p.setGender(User.Gender.FEMALE);
                    } else {
                        p.setGender(User.Gender.UNKNOWN);
                    }
                    p.setMail(mEditTextMail.getText().toString());
                    p.setLastName(mEditTextLastName.getText().toString());
                    p.setFirstName(mEditTextFirstName.getText().toString());
                    p.setAddress(mEditTextAddress.getText().toString());
                    p.setTown(mEditTextTown.getText().toString());
                    p.setPostCode(mEditTextPostcode.getText().toString());
                    p.setReceiveNewsletter(mCheckedTextViewAcceptReceiveCenterNewsletter.isChecked());
                    p.setReceiveSms(mCheckedTextViewAcceptReceiveCenterSms.isChecked());
                    if (StringUtils.isNotBlank(mEditTextMobile.getText().toString())) {
                        p.setMobile(mEditTextMobile.getText().toString());
                    }
                    return p;
                });
    }

    @Override
    public void onClick(View vIn) {
        // Clicking the box that is already checked does nothing, so the pair behaves like radio
        // buttons and can't be returned to neither checked.
        if (vIn == mMale) {
            // stroke current keyboard first
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getActivity(), mFocusedEditText);
            }
            // if target is not check then check and uncheck others
            if (!mMale.isChecked()) {
                mMale.setChecked(true);
                mFemale.setChecked(false);
            }
        } else if (vIn == mFemale) {
            // stroke current keyboard first
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getActivity(), mFocusedEditText);
            }
            // if target is not check then check and uncheck others
            if (!mFemale.isChecked()) {
                mFemale.setChecked(true);
                mMale.setChecked(false);
            }
        } else if (vIn == mCheckedTextViewAcceptReceiveCenterNewsletter) {
            // stroke current keyboard first
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getActivity(), mFocusedEditText);
            }
            // The two opt-in boxes toggle freely and are independent of each other.
            mCheckedTextViewAcceptReceiveCenterNewsletter.setChecked(!mCheckedTextViewAcceptReceiveCenterNewsletter.isChecked());
        } else if (vIn == mCheckedTextViewAcceptReceiveCenterSms) {
            // stroke current keyboard first
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getActivity(), mFocusedEditText);
            }
            mCheckedTextViewAcceptReceiveCenterSms.setChecked(!mCheckedTextViewAcceptReceiveCenterSms.isChecked());
        } else if (vIn == mButtonConfirm) {
            performUpdate();
            // This click is logged whenever confirm is pressed, even if validation fails and
            // nothing is sent.
            AnalyticsUtils.getInstance().click(AnalyticsUtils.KLATClick.KLATClick_Mon_compte_Modification_informations_personnelles,null);
        } else if (vIn == mButtonChangePassword) {
            // The page tag is logged before the fragment is swapped.
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Non_logge_rappel_mdp_pseudo,null);
            fragmentHost.replaceFragment(new ChangePasswordFragment());
        } else if (vIn == mLinkCGU1) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getActivity(), mFocusedEditText);
            }
            // Both links open CGUActivity with the same title and differ only in the index passed.
            Intent intent = CGUActivity.buildWithParams(getContext(), 2, getString(R.string.cgu));
            getActivity().startActivity(intent);
        } else if (vIn == mLinkCGU2) {
            if (mFocusedEditText != null) {
                UiUtils.hideKeyboard(getActivity(), mFocusedEditText);
            }
            Intent intent = CGUActivity.buildWithParams(getContext(), 7, getString(R.string.cgu));
            getActivity().startActivity(intent);
        }
    }

    /**
     * Nothing is sent and no progress is shown unless validation passes, and the validator has
     * already shown its own toast on failure.
     */
    private void performUpdate(){
        if (areParametersValid()){
            updateProfile();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gains of focus are recorded.
        if (v instanceof EditText && hasFocus) {
            mFocusedEditText = (EditText) v;
        }
    }

    protected boolean areParametersValid() {
        String mail = mEditTextMail.getText().toString();
        String mobile = mEditTextMobile.getText().toString();
        if (mobileType == Center.MobileFieldType.INVISIBLE) {
            mobile = null;
        }
        if (TextUtils.isEmpty(mail) || (mobileType == Center.MobileFieldType.MANDATORY && TextUtils.isEmpty(mobile))) {
            // empty
            Toast.makeText(getActivity(), R.string.fill_edit_text, Toast.LENGTH_SHORT).show();
            return false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            // not matching pattern
            Toast.makeText(getActivity(), R.string.not_valid_mail_address, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Replaces every "%@" in both labels with the app_name string.
     */
    private void initCenterCheckedTextViews() {
        String centerName = getString(R.string.app_name);
        String receiveCenterSms = StringUtils.replace(getString(R.string.receive_center_sms), "%@", centerName);
        String receiveCenterNewsletter = StringUtils.replace(getString(R.string.receive_center_newsletter), "%@", centerName);
        mCheckedTextViewAcceptReceiveCenterSms.setText(receiveCenterSms);
        mCheckedTextViewAcceptReceiveCenterNewsletter.setText(receiveCenterNewsletter);
    }

    /**
     * Comes from ITab, and setUserVisibleHint above also calls it when the tab becomes visible.
     */
    @Override
    public void onActive() {
        // Each time the tab becomes visible, refresh runs after a 100 ms delay. delaySubscription
        // uses RxJava's computation scheduler by default, so refresh() starts off the main thread.
        // This chain is bound to the lifecycle, so it is dropped if the fragment goes away first.
        Single.just("")
                .delaySubscription(100, TimeUnit.MILLISECONDS)
                .compose(bindToLifecycle())
                .subscribe(any -> refresh());
    }
}
