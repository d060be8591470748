/*
 * Shows the screen seen before login: a pager of highlight images sorted by priority, with one
 * indicator dot per image, plus three ways in, namely a Facebook login button, an account-creation
 * link and a button that opens the mail and password screen. A Facebook success sends a
 * Facebook-typed user to the session manager's login. The returned status then either finishes the
 * activity as logged in, hands the user to account creation and waits for its result, or shows an
 * error and re-enables the disabled controls. While bound to the lifecycle, the activity also
 * finishes whenever the shared login state reports LOGGED, so a login completed on another screen
 * closes it too.
 */
package fr.zenrevan.chorus.activities.starting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.BaseActivity;
import fr.zenrevan.chorus.adapters.SimpleImagePagerAdapter;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.HighLight;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.net.ConnectionManager;
import fr.zenrevan.chorus.network.CreateAccountManager;
import fr.zenrevan.chorus.network.LoginStateManager;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CancellationException;

import timber.log.Timber;

public class OpeningActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public static final int REQUEST_CODE = 10004;
    public static final String GOTO_CREATE = "GOTOCREATE";
    public static final int RESULT_LOGGED = 2;
    public static final int RESULT_SUBSCRIBED = 3;

    /**
     * Private request code used to open CreateAccountActivity after a Facebook login;
     * onActivityResult matches it so that a cancelled creation undoes the session.
     */
    private static final int CREATE_ACCOUNT_WITH_FACEBOOK = 192;

    /**
     * Created in onCreate before the Facebook callback is registered; onActivityResult must
     * forward every result to it, or the Facebook button never sees its own login result.
     */
    private CallbackManager callbackManager;
    private LoginButton mLoginButton;
    private ViewPager mViewPager;
    private ViewGroup mViewPagerIndicatorLayout;
    private TextView mCreateButton;
    private Button mIdentButton;
    private Handler mHandler;
    private boolean mNeedInfo = false;
    private ConnectionManager mConnectionManager;
    private ProgressBar mProgressBar;
    private boolean mBackToHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised before loadHighLightsList is called further down, which reads from the same
        // singleton.
        DataHandler.getInstance().init(this);
        setContentView(R.layout.activity_opening);

        // Finishes this screen as soon as LOGGED is published by any screen;
        // compose(bindToLifecycle()) ends the subscription together with the activity's lifecycle.
        App.getApplication().getLoginState().bindToState()
                .compose(bindToLifecycle())
                .subscribe(loginState -> {
            if (loginState == LoginStateManager.LoginState.LOGGED) {
                finish();
            }
        });

        mBackToHome = false;

        mConnectionManager = new ConnectionManager(OpeningActivity.this);
        mProgressBar = findViewById(android.R.id.progress);
        mViewPager = findViewById(R.id.view_pager);
        mViewPagerIndicatorLayout = findViewById(R.id.layout_view_pager_indicator);
        mCreateButton = findViewById(R.id.text_view_create);
        mCreateButton.setOnClickListener(this);
        mIdentButton = findViewById(R.id.button_identify);
        mIdentButton.setOnClickListener(this);
        mHandler = new Handler();

        String textcreate = getString(R.string.create_account);
        SpannableString spantxtcrtcd = new SpannableString(textcreate);
        // The underline span covers the whole string, from index 0 to its length, so the text view
        // reads like a link.
        spantxtcrtcd.setSpan(new UnderlineSpan(), 0, textcreate.length(), 0);
        mCreateButton.setText(spantxtcrtcd);

        List<HighLight> highlights = DataHandler.getInstance().loadHighLightsList(DataHandler.HighLightsListType.OPENNING);
        // Orders by descending priority, and by ascending idx when priorities are equal. Example:
        // priorities 5 and 2 put the 5 first; two priority-3 items with idx 4 and idx 1 put idx 1
        // first.
        Collections.sort(highlights, new Comparator<HighLight>() {
            @Override
            public int compare(HighLight o1, HighLight o2) {
                if (o1.getPriority() == o2.getPriority()) {
                    return Integer.compare(o1.getIdx(), o2.getIdx());
                } else if (o1.getPriority() < o2.getPriority()) {
                    // A lower priority for o1 returns 1, which places o1 after o2.
                    return 1;
                }
                return -1;
            }
        });
        // Collects one URL per sorted highlight, so pager page i shows highlight i.
        ArrayList<String> images = new ArrayList<>();
        for (int i = 0; i < highlights.size(); i++) {
            images.add(highlights.get(i).getPortFolioImageUrl());
        }

        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Non_logge_pre_home, null);

        // With no highlights the pager and its indicator are hidden, but an adapter is still set
        // below with the empty list.
        if (highlights.size() == 0) {
            mViewPager.setVisibility(View.INVISIBLE);
            mViewPagerIndicatorLayout.setVisibility(View.INVISIBLE);
        }

        mViewPager.setAdapter(new SimpleImagePagerAdapter(this, images));
        mViewPager.addOnPageChangeListener(this);
        // Runs before the dots are rebuilt below, so it only affects children already in the
        // layout; the new first dot is selected directly inside the loop.
        onPageSelected(0);

        mViewPagerIndicatorLayout.removeAllViews();

        // Dots are built only for two or more images; zero or one image hides the indicator row
        // with GONE. Example: three highlights give three padded dots, and the first one is
        // selected.
        if (images.size() > 1) {
            int padding = getResources().getDimensionPixelSize(R.dimen.view_pager_indicator_margin);
            for (int i = 0; i < images.size(); i++) {
                ImageView indicator = new ImageView(this);
                indicator.setPadding(padding, 0, padding, 0);
                indicator.setImageResource(R.drawable.view_pager_indicator_black);
                if (i == 0) {
                    indicator.setSelected(true);
                }
                mViewPagerIndicatorLayout.addView(indicator);
            }
            mViewPagerIndicatorLayout.setVisibility(View.VISIBLE);
        } else {
            mViewPagerIndicatorLayout.setVisibility(View.GONE);
        }

        callbackManager = CallbackManager.Factory.create();

        mLoginButton = findViewById(R.id.login_button);
        // Asks Facebook for the public_profile and email read permissions on the login button.
        mLoginButton.setReadPermissions("public_profile", "email");
        Timber.d("FB - OpeningActivity - onCreate - logout + register callback");
        // Clears any existing Facebook login, so the button always starts from a logged-out state
        // when this screen is created.
        LoginManager.getInstance().logOut();
        // Kept so the nested lambda further down can build its Intent from this activity.
        final OpeningActivity activity = this;
        mLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Timber.i("FB - OnSucess");
                // The Facebook and create controls are disabled while the session login runs.
                // Every status branch below re-enables them except NEED_TO_CREATE_ACCOUNT, which
                // leaves them disabled until a cancelled creation comes back through
                // onActivityResult.
                mProgressBar.setVisibility(View.VISIBLE);
                mLoginButton.setEnabled(false);
                mCreateButton.setEnabled(false);

                // A fresh user marked as the Facebook type, carrying the Facebook access-token
                // string that the session login sends.
                final User userWithFB = (User) new User().fillUp();
                userWithFB.setTypeFacebook();
                userWithFB.setFBCreationToken(loginResult.getAccessToken().getToken());

                App.getApplication().getSessionManager().login(userWithFB)
                        .compose(bindToLifecycle())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(responseStatus -> {
                            switch (responseStatus) {
                                case LOGGED:
                                case SUCCESS:
                                    Toast.makeText(OpeningActivity.this, R.string.connexion_succeeded, Toast.LENGTH_SHORT).show();
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    mLoginButton.setEnabled(true);
                                    mCreateButton.setEnabled(true);
                                    // RESULT_LOGGED tells any caller that used
                                    // startActivityForResult that a login happened here, and
                                    // LOGGED is then published before finish.
                                    OpeningActivity.this.setResult(OpeningActivity.RESULT_LOGGED);
                                    App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.LOGGED);
                                    finish();
                                    break;
                                case NEED_TO_CREATE_ACCOUNT:
                                    // Loads the session's current user and hands it to
                                    // CreateAccountManager. Only after that completes does
                                    // CreateAccountActivity start, receiving the same token as the
                                    // "facebookAccessToken" extra. Errors go to
                                    // RxException.propagate.
                                    App.getApplication().getSessionManager().getUser()
                                            .compose(bindToLifecycle())
                                            .flatMapCompletable(user -> {
                                                return new CreateAccountManager().setUserForAccountCreation(user);
                                            })
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(
                                                    () -> {
                                                        Intent i = new Intent(activity, CreateAccountActivity.class);
                                                        i.putExtra("facebookAccessToken", loginResult.getAccessToken().getToken());
                                                        OpeningActivity.this.startActivityForResult(i, CREATE_ACCOUNT_WITH_FACEBOOK);
                                                        mNeedInfo = true;
                                                    },
                                                    RxException::propagate
                                            );
                                    break;
                                case INVALID_FB_TOKEN:
                                case ERROR_LOGIN:
                                    Toast.makeText(OpeningActivity.this, R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                                    mProgressBar.setVisibility(View.INVISIBLE);
                                    mLoginButton.setEnabled(true);
                                    mCreateButton.setEnabled(true);
                                    break;
                                // Any status not listed above is treated as impossible for a
                                // Facebook login.
                                default:
                                    throw new IllegalStateException();
                            }
                        }, throwable -> {
                            // A CancellationException skips the toast, but the progress bar and
                            // buttons are still reset in every error case.
                            if (throwable instanceof CancellationException == false) {
                                Toast.makeText(OpeningActivity.this, R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
                            }
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mLoginButton.setEnabled(true);
                            mCreateButton.setEnabled(true);
                        });

            }

            // Cancelling only logs; nothing needs restoring because the controls are disabled only
            // after onSuccess is called.
            @Override
            public void onCancel() {
                Timber.i("FB - onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                Timber.i("FB - onError " + e.toString());
                Toast.makeText(OpeningActivity.this, R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
            }
        });

        //Bypass opening and Goto create account
        Bundle extras = getIntent().getExtras();
        // Any non-null string under GOTO_CREATE opens account creation at once. This screen stays
        // underneath instead of finishing.
        if (extras != null) {
            if (extras.getString(OpeningActivity.GOTO_CREATE) != null) {
                Intent i = new Intent(OpeningActivity.this, CreateAccountActivity.class);
                mBackToHome = true;
                startActivity(i);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The views are compared by identity against the two stored buttons; other views are
        // ignored.
        if (view == mIdentButton) {
            startActivity(new Intent(this, SimpleLoginActivity.class));
        } else if (view == mCreateButton) {
            startActivity(new Intent(this, CreateAccountActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back is ignored, so this screen is left only by logging in or through the screens it opens.
     */
    @Override
    public void onBackPressed() {
        //NOTHING
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled account creation after Facebook login logs the session out, clears the
        // Facebook login and re-enables the controls left disabled by NEED_TO_CREATE_ACCOUNT.
        if (requestCode == CREATE_ACCOUNT_WITH_FACEBOOK && resultCode == CreateAccountActivity.RESULT_CANCELED) {
            App.getApplication().getSessionManager().logout()
                    .compose(bindToLifecycle())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> {
                                mProgressBar.setVisibility(View.INVISIBLE);
                                LoginManager.getInstance().logOut();
                                mLoginButton.setEnabled(true);
                                mCreateButton.setEnabled(true);
                            },
                            RxException::propagate
                            );

        }
        // Forwarded for every request code, including the one handled above, so the Facebook
        // callback still receives its results.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageSelected(int position) {
        // Pages without a dot, such as a single image with no indicators, are skipped. Otherwise
        // every dot is deselected and only the one at position is selected, so swiping to page 2
        // lights dot 2.
        if (mViewPagerIndicatorLayout.getChildAt(position) != null) {
            mViewPagerIndicatorLayout.dispatchSetSelected(false);
            mViewPagerIndicatorLayout.getChildAt(position).setSelected(true);
        }
    }

    /**
     * unused view pager callbacks
     */
    @Override
    public void onPageScrolled(int i, float v, int i2) {
        //unused
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        //unused
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
