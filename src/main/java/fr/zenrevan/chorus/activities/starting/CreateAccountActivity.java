/*
 * Runs a two-step account creation in which each step is an ICreateAccountChild fragment placed in
 * the container: a form step and a favourite-categories step. On start it asks the
 * CreateAccountManager for an unfinished state. A stored user needing brand info resumes at the
 * brand step; a stored COMPLETE user is finished first and the form is shown again. The shared
 * next button follows the manager's form-validation stream and forwards clicks to the current
 * fragment. Fragments call back through showChooseBrandStep, the progress methods and
 * finishProcess, which logs the stored user in, finishes the manager and closes the screen. Back
 * is offered to the fragment first.
 */
package fr.zenrevan.chorus.activities.starting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.login.LoginManager;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.fragments.CreateAccountFragment;
import fr.zenrevan.chorus.fragments.FavoritesCategoriesFragment;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.network.CreateAccountManager;
import fr.zenrevan.chorus.network.LoginStateManager;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.interfaces.ICreateAccount;
import fr.zenrevan.chorus.network.interfaces.ICreateAccountManagerProvider;
import fr.zenrevan.chorus.util.FeaturesHelper;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class CreateAccountActivity extends BaseFragmentActivity implements CustomActionBar, View.OnClickListener, ICreateAccountManagerProvider {

    private static final String TAG = "CreateAccountActivity";

    public static final int REQUEST_CODE = 10003;
    public static final String FACEBOOK_TOKEN = "facebookAccessToken";
    /**
     * Read from the FACEBOOK_TOKEN extra and may be null; finishProcess attaches it only to
     * Facebook-type users.
     */
    private String facebookAccessToken;

    private SmoothProgressBar mProgressBar;

    private ScrollView mScrollView;

    private Button mNextButton;
    private TextView mCreateStep, mCreateLegende, mMandatory;

    private CreateAccountManager mCreateAccountManager;

    public FeaturesHelper.FEATURES[] forbiddenFeatures = new FeaturesHelper.FEATURES[]{
            FeaturesHelper.FEATURES.STIMSHOP
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        facebookAccessToken = getIntent().getStringExtra(FACEBOOK_TOKEN);

        initViews();

        mCreateAccountManager = new CreateAccountManager();
        // While the form is invalid the next button is dimmed to half opacity and disabled; each
        // validation value toggles it back.
        mCreateAccountManager.bindToFormValidation()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(valid -> {
                    if (!valid) {
                        mNextButton.setAlpha(0.5f);
                        mNextButton.setEnabled(false);
                    } else {
                        mNextButton.setAlpha(1f);
                        mNextButton.setEnabled(true);
                    }
                });

        DataHandler.getInstance().init(this);
        // Stays visible until showFragment or onFragmentChanged calls hideProgress.
        mProgressBar.setVisibility(View.VISIBLE);

        // With no unfinished state, User.empty() stands in so that the later steps always receive
        // a user.
        mCreateAccountManager.hasUnfinishedStates()
                .compose(bindToLifecycle())
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(hasStates -> {
                    if (hasStates) {
                        return mCreateAccountManager.getLastState();
                    } else {
                        return Single.just(User.empty());
                    }
                })
                .flatMap(user -> {
                    // A stored user already COMPLETE is run through finish() and then passed on
                    // unchanged, so the switch below shows the form step. For example, stored
                    // status COMPLETE leads to finish(), then the same user, then
                    // showAccountCreateStep.
                    if (!user.isEmpty() && user.getStatus().equals(User.UserStatus.COMPLETE)) {
                        return mCreateAccountManager
                                .finish()
                                .toSingle(() -> user);
                    } else {
                        return Single.just(user);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    if (user.isEmpty()) {
                        showAccountCreateStep();
                    } else {
                        // Only NEED_BRAND_INFO opens the brand step. A status not listed here
                        // shows no fragment, and the progress bar stays visible.
                        switch (user.getStatus()) {
                            case CREATE:
                            case UNKNOWN:
                            case NEED_USER_INFO:
                            case COMPLETE:
                                showAccountCreateStep();
                                break;
                            case NEED_BRAND_INFO:
                                showChooseBrandStep();
                                break;
                        }
                    }
                }, RxException::propagate);
    }

    private void initViews() {
        mProgressBar = (SmoothProgressBar) findViewById(android.R.id.progress);
        mProgressBar.setSmoothProgressDrawableColor(SharedPreferencesStorage.getCenter().getMainColor());

        mScrollView = (ScrollView) findViewById(R.id.scroll_view);

        mNextButton = (Button) findViewById(R.id.save_button);
        mNextButton.setOnClickListener(this);
        mMandatory = (TextView) findViewById(R.id.txt_mandatory);
        mMandatory.setText(R.string.mandatory_info);
        mCreateStep = (TextView) findViewById(R.id.create_step);
        mCreateLegende = (TextView) findViewById(R.id.create_legende);

        updateTitle("");
    }

    @Override
    public void onClick(View view) {
        if (view == mNextButton) {
            onSubmitClicked();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful reset closes this activity with RESULT_OK too. Other request codes are only
        // logged.
        if (requestCode == ForgottenPasswordActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            Timber.w("onActivityResult " + requestCode + " - " + resultCode);
        }
    }

    @Override
    public void onBackPressed() {
        // Each fragment in the container is cast to ICreateAccountChild; an empty container falls
        // back to the default back handling.
        ICreateAccountChild currentFragment = (ICreateAccountChild) getSupportFragmentManager().findFragmentById(R.id.container);
        if (currentFragment == null) {
            super.onBackPressed();
        } else if (!currentFragment.onBackPressed()) {
            LoginManager.getInstance().logOut();
            mCreateAccountManager.getLastState()
                    .compose(bindToLifecycle())
                    .flatMapCompletable(user -> {
                        if (user.isTypeFacebook()) {
                            return mCreateAccountManager.finish();
                        } else {
                            return Completable.complete();
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> super.onBackPressed(), RxException::propagate);
        }
    }

    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        return new AbstractCustomActionBar(
                false, true, null, getString(R.string.nd_news)) {

            @Override
            public void goBack() {
                super.goBack();
                CreateAccountActivity.this.onBackPressed();
            }
        };
    }

    @Override
    public ICreateAccount getCreateAccountManager() {
        return mCreateAccountManager;
    }

    @Override
    public void showChooseBrandStep() {
        // -1 is the showFragment value for no transition.
        showFragment(new FavoritesCategoriesFragment(), -1);
    }

    @Override
    public void showAccountCreateStep() {
        showFragment(new CreateAccountFragment(), FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    @Override
    public void hideProgress() {
        // runOnUiThread lets fragments call this from any thread. The null check covers calls made
        // before initViews has set the bar.
        if (mProgressBar != null) {
            runOnUiThread(() -> mProgressBar.setVisibility(View.INVISIBLE));
        }
    }

    @Override
    public void showProgress() {
        if (mProgressBar != null) {
            runOnUiThread(() -> mProgressBar.setVisibility(View.VISIBLE));
        }
    }

    @Override
    public void finishProcess() {
        // Sets visibility directly, unlike showProgress, so it expects to be called on the main
        // thread.
        mProgressBar.setVisibility(View.VISIBLE);

        mCreateAccountManager
                .getLastState()
                .flatMap(user -> {
                    // Marks the stored user for auto-login before the session manager logs it in;
                    // Facebook users also carry the token from the launching intent.
                    user.setReadyForAutoLogin(true);
                    if (user.isTypeFacebook()) {
                        user.setFBCreationToken(facebookAccessToken);
                    }
                    return App.getApplication().getSessionManager().login(user);
                })
                .flatMapCompletable(status -> {
                    // Only LOGGED and SUCCESS count as success. Any other status throws, the error
                    // goes to RxException::propagate, and finish() on the manager is skipped.
                    switch (status) {
                        case LOGGED:
                        case SUCCESS:
                            return Completable.complete();
                        default:
                            throw new Exception("Error status: " + status.name());
                    }
                })
                .andThen(mCreateAccountManager.finish())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.LOGGED);
                    finish();
                }, RxException::propagate);
    }

    // A transition style of -1 means the fragment is shown without transition
    private void showFragment(ICreateAccountChild fragment, int fragmentTransitionStyle) {
        hideProgress();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace, not add, keeps a single child in the container, so findFragmentById always
        // returns the current step.
        transaction.replace(R.id.container, (Fragment) fragment);

        if (fragmentTransitionStyle != -1) {
            transaction.setTransition(fragmentTransitionStyle);
        }
        transaction.commit();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every fragment attached to this activity is cast, so each must implement
        // ICreateAccountChild. Fragments restored before initViews are skipped.
        if (mCreateStep != null) {
            onFragmentChanged((ICreateAccountChild) fragment);
        }
    }

    private void onFragmentChanged(ICreateAccountChild fragment) {
        hideProgress();
        // The step counter is the fragment's step over a fixed total of 2, e.g. getStep()
        // returning 1 shows "1/2".
        mCreateStep.setText(fragment.getStep() + "/2");
        mCreateLegende.setText(fragment.getTitle());
        mMandatory.setVisibility(fragment.isMandatoryLabelVisible() ? View.VISIBLE : View.GONE);

        // Each new step starts scrolled to the top of the shared scroll view.
        mScrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    private void onSubmitClicked() {
        // The progress bar shown here is hidden only when a fragment is attached or a fragment
        // calls hideProgress.
        mProgressBar.setVisibility(View.VISIBLE);
        ICreateAccountChild fragment = (ICreateAccountChild) getSupportFragmentManager().findFragmentById(R.id.container);
        fragment.onSubmit();
    }

    /**
     * Contract for each step fragment. getTitle is passed to TextView.setText(int), so it returns
     * a string resource id, and onBackPressed returns true when the fragment handled back itself.
     */
    public interface ICreateAccountChild {
        int getStep();

        int getTitle();

        boolean isMandatoryLabelVisible();

        void onSubmit();

        boolean onBackPressed();
    }
}
