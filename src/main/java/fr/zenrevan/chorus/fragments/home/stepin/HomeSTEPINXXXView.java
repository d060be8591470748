/*
 * Home-screen Step-in tile with three states: app not installed (welcome text and button),
 * installed but not linked (login prompt), and linked (step count). Construction registers the
 * view on the event bus, inflates the layout and shows a preparing band. refresh then loads the
 * session user's Step-in data, picks a mode and rebuilds the frames and click listeners. Linking
 * registers a StepinReceiver and checks for an account; the receiver reports back through onLink,
 * onResult and onError, and the result paths clear the linking flag and refresh. Detaching
 * unregisters the view from the bus and the receiver.
 */
package fr.zenrevan.chorus.fragments.home.stepin;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.MainActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.model.StepinConfiguration;
import fr.zenrevan.chorus.model.StepinData;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.stepin.IStepinLogin;
import fr.zenrevan.chorus.stepin.StepinReceiver;
import fr.zenrevan.chorus.views.RatioLinearLayout;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public abstract class HomeSTEPINXXXView extends RatioLinearLayout implements IStepinLogin {

    /**
     * setMode picks a mode in priority order: NO_APP if the Step-in app is missing, else LOGIN
     * when there is no account, else STEPS.
     */
    protected enum Mode {
        NO_APP, LOGIN, STEPS
    }

    private LinearLayout accountFrame;

    private LinearLayout noAccountFrame;

    private LinearLayout prepareFrame;

    private RelativeLayout stepsFrame;

    private LinearLayout loginFrame;

    private Button noAccountBanerButton;

    private Button accountBanerButton;

    protected Context _context;

    private LinearLayout accountFrameButton;

    private TextView stepsText;

    private TextView stepsCounter;

    private TextView loginText;

    private TextView noAccountText;

    /**
     * Set by refresh, and true only when the loaded StepinData is not empty.
     */
    private boolean hasStepinAccount;
    /**
     * Set by linkDeviceStart and cleared by a result, an error, a cancel or the end of the account
     * check. While it is true, reloadView shows the preparing band again.
     */
    private boolean isLinking = false;

    /**
     * Kept so that onLink shows at most one dialog at a time; every button and cancel handler sets
     * it back to null.
     */
    private AlertDialog alertDialog;

    HomeFragment.StepinCallback callback;
    private StepinReceiver mStepinReceiver;

    /**
     * Null until the first setMode call; subclasses read it to route menu clicks.
     */
    protected Mode banerMode;

    /**
     * Holds the welcome texts for the NO_APP frame, and is null when the loaded data has no
     * configuration.
     */
    private StepinConfiguration stepinConf = null;

    private StepinData stepinData;

    public HomeSTEPINXXXView(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public HomeSTEPINXXXView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public HomeSTEPINXXXView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    abstract protected int getLayoutId();

    protected void init(Context context) {
        // onDetachedFromWindow undoes this registration; the subclass's @Subscribe handler only
        // receives events because of it.
        BusProvider.getInstance().register(this);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutId(), this);
        setOrientation(HORIZONTAL);
        accountFrame = findViewById(R.id.stepin_account_frame);
        noAccountFrame = findViewById(R.id.stepin_no_account_frame);
        prepareFrame = findViewById(R.id.prepare_frame);
        // Only the preparing band stays visible until refresh has chosen a mode.
        showPreparing();
        noAccountBanerButton = findViewById(R.id.stepin_no_account_frame_button);
        accountBanerButton = findViewById(R.id.stepin_account_button);
        accountFrameButton = findViewById(R.id.stepin_account_frame_button);
        stepsFrame = findViewById(R.id.stepin_steps_frame);
        loginFrame = findViewById(R.id.stepin_login_frame);
        stepsText = findViewById(R.id.stepin_account_frame_text1);
        stepsCounter = findViewById(R.id.stepin_account_frame_steps_counter);
        loginText = findViewById(R.id.text_login_stepin);
        noAccountText = findViewById(R.id.stepin_no_account_frame_text);
    }

    private void setMode() {
        if (!App.getApplication().isStepinInstalledOnDevice()) {
            banerMode = Mode.NO_APP;
        } else if (!hasStepinAccount) {
            banerMode = Mode.LOGIN;
        } else {
            banerMode = Mode.STEPS;
        }
        Log.e("STEPIN","setMode: " + banerMode.name());
    }

    /**
     * Calls setMode only when no mode exists yet; refresh calls setMode just before calling this
     * method.
     */
    private void reloadView(HomeFragment.StepinCallback callback, Context context) {
        if (banerMode == null) {
            Log.e("STEPIN","banerMode is null, checking...");
            setMode();
        }
        Log.e("STEPIN","banerMode: " + banerMode.name());
        switch (banerMode) {
            case LOGIN:
                showLogin(callback, context);
                break;
            case STEPS:
                showSteps(callback, context);
                break;
            case NO_APP:
                showNoApp(callback, context);
                break;
            default:
                break;
        }
        if (isLinking) { // Linking still in progress: keep showing the preparing band
            linkDeviceStart();
        }
    }

    /**
     * Login state: the banner button opens the shop list, and the frame button starts linking the
     * device.
     */
    protected void showLogin(HomeFragment.StepinCallback callback, Context context) {
        toggleAccountFrames(true);
        toggleLoginFrames(true);
        accountBanerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null && getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).setMenuPosition(R.id.text_view_stepin);
                }
                if (callback != null) {
                    callback.onStartStepinShopsList(HomeFragment.StepinScreen.HOME);
                }
            }
        });

        accountFrameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null && getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).setMenuPosition(R.id.text_view_stepin);
                }
                linkDeviceStart();
            }
        });
        // The string goes through Html.fromHtml, so any tags in the resource render as formatting
        // rather than as raw text.
        loginText.setText(Html.fromHtml(getResources().getString(R.string.connecter_mon_complte_step_in)));
    }

    /**
     * Linked state: both buttons move the menu to Step-in; the frame button opens the steps home
     * with the current step count.
     */
    protected void showSteps(HomeFragment.StepinCallback callback, Context context) {
        toggleAccountFrames(true);
        toggleLoginFrames(false);
        accountBanerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null && getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).setMenuPosition(R.id.text_view_stepin);
                }
                if (callback != null) {
                    callback.onStartStepinShopsList(HomeFragment.StepinScreen.HOME);
                }
            }
        });
        accountFrameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null && getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).setMenuPosition(R.id.text_view_stepin);
                }
                if (callback != null) {
                    callback.onStartStepinHome(getStepinStepsData());
                }
            }
        });
        stepsText.setText(getResources().getString(R.string.stepin_account_text3));
        // Shows, for example, "1234 STEPS", or "-1 STEPS" when the data has no user.
        stepsCounter.setText(getStepsCount());
    }


    protected void showNoApp(HomeFragment.StepinCallback callback, Context context) {
        toggleAccountFrames(false);
        // The text stays empty when no configuration is loaded; otherwise the start part is bold
        // and ends with a comma, e.g. "<b>Hello,</b> world".
        String text = "";
        if (stepinConf != null) {
            text = "<b>" + stepinConf.getWelcomePresentationTextStart() + ",</b> " + stepinConf.getWelcomePresentationTextEnd();
        }
        noAccountText.setText(Html.fromHtml(text));
        noAccountBanerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() != null && getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).setMenuPosition(R.id.text_view_stepin);
                }
                if (callback != null) {
                    callback.onStartStepinNoAccount();
                }
            }
        });
    }

    private void showPreparing() {
        accountFrame.setVisibility(GONE);
        noAccountFrame.setVisibility(GONE);
        prepareFrame.setVisibility(VISIBLE);
    }

    /**
     * Exactly one of the login and steps frames is visible.
     */
    private void toggleLoginFrames(boolean login) {
        loginFrame.setVisibility(login ? VISIBLE : GONE);
        stepsFrame.setVisibility(!login ? VISIBLE : GONE);
    }

    /**
     * Choosing either account state also hides the preparing band.
     */
    private void toggleAccountFrames(boolean account) {
        accountFrame.setVisibility(account ? VISIBLE : GONE);
        noAccountFrame.setVisibility(account ? GONE : VISIBLE);
        prepareFrame.setVisibility(GONE);
    }

    public void setCallback(HomeFragment.StepinCallback callback) {
        this.callback = callback;
    }

    /**
     * Loads the session user's Step-in data and handles the result on the main thread. A failed
     * load becomes empty data with no account. doFinally then runs setMode and reloadView after
     * success or error, so the tile leaves the preparing band unless linking is still in progress.
     */
    public void refresh(Context context) {
        App.getApplication().getSessionManager().getUser()
                .map(User::getStepinData)
                .onErrorResumeNext(e -> {
                    hasStepinAccount = false;
                    stepinData = StepinData.empty();
                    return Single.just(stepinData);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    setMode();
                    reloadView(callback, context);
                })
                .subscribe(stepinData -> {
                    // The configuration is taken separately from the account check below, so the
                    // NO_APP text depends only on whether a configuration exists.
                    if (stepinData != null && stepinData.getStepinConfiguration() != null) {
                        stepinConf = stepinData.getStepinConfiguration();
                    } else {
                        Timber.w("Stepindata.getStepinConfiguration is empty");
                        stepinConf = null;
                    }
                    hasStepinAccount = !stepinData.isEmpty();
                    if (hasStepinAccount) {
                        this.stepinData = stepinData;
                    } else {
                        this.stepinData = StepinData.empty();
                    }
                });
    }


    protected String getStepsCount() {
        // The int from getStepinStepsData is boxed to an Integer to fill %d.
        return String.format("%d STEPS", getStepinStepsData());
    }

    /**
     * Returns -1 when there is no account or the data has no user.
     */
    protected int getStepinStepsData() {
        if (hasStepinAccount) {
            return stepinData.getUser() != null ? stepinData.getUser().getSteps() : -1;
        }
        return -1;
    }

    /**
     * Shows the preparing band and sets isLinking before anything else, so a reloadView during
     * linking keeps that band up. The receiver and the account check start only when there is no
     * account and the app is installed.
     */
    private void linkDeviceStart() {
        showPreparing();
        isLinking = true;
        if (!hasStepinAccount && App.getApplication().isStepinInstalledOnDevice()) {
            // Drops any earlier receiver, so repeated taps leave just one receiver registered.
            unregisterReceiver();
            mStepinReceiver = new StepinReceiver(this);
            if (getContext() != null) {
                getContext().registerReceiver(mStepinReceiver, StepinReceiver.getIntentFilter());
                // When the account check completes, linking ends and the tile reloads from the
                // session.
                StepinReceiver.checkStepinAccount(getContext(), () -> {
                    isLinking = false;
                    refresh(getContext());
                });
            }
        }
    }

    /**
     * Guarded so that a second call, or a call before any link started, does nothing.
     */
    private void unregisterReceiver() {
        if (getContext() != null && mStepinReceiver != null) {
            getContext().unregisterReceiver(mStepinReceiver);
            mStepinReceiver = null;
        }
    }

    /**
     * The error path ends linking, reloads the tile and releases the receiver.
     */
    @Override
    public void onError(boolean protocole) {
        isLinking = false;
        refresh(getContext());
        unregisterReceiver();
    }

    @Override
    public void onLink(String token, IStepinLogin login) {
        if (getContext() == null) {
            return;
        }
        // The localized message uses the stored center's title as its format argument.
        String message = String.format(getContext().getString(R.string.stepin_connection_message), SharedPreferencesStorage.getCenter().getTitle());
        String title = getContext().getString(R.string.stepin_connection_title);
        // A second onLink while the dialog is still open is ignored.
        if (alertDialog == null) {
            alertDialog = new AlertDialog.Builder(getContext())
                    .setPositiveButton(getContext().getString(R.string.generic_ok), (dialogInterface, i) -> {
                        // Without a token, OK hands off to the Step-in app through its link URI;
                        // with a token, it reports success to the given login.
                        if (token == null || token.isEmpty()) {
                            callback.onStartStepinApplication("stepin://app/link");
                        } else {
                            login.onResult(true);
                        }
                        dialogInterface.dismiss();
                        alertDialog = null;
                    })
                    .setNegativeButton(getContext().getString(R.string.stepin_connection_cancel), (dialogInterface, i) -> {
                        isLinking = false;
                        dialogInterface.dismiss();
                        login.onResult(false);
                        alertDialog = null;
                    })
                    .setOnCancelListener(dialogInterface -> {
                        isLinking = false;
                        login.onResult(false);
                        alertDialog = null;
                    })
                    .setTitle(title)
                    .setMessage(message)
                    .create();
            alertDialog.show();
        }
    }

    /**
     * On success the session token is refreshed before reloading. The refresh's success path, its
     * error path and a failed result all end linking, reload the tile and release the receiver.
     */
    @Override
    public void onResult(boolean success) {
        if (success) {
            App.getApplication().getSessionManager().refreshToken()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(() -> {
                        isLinking = false;
                        refresh(getContext());
                        unregisterReceiver();
                    }, e -> {
                        isLinking = false;
                        refresh(getContext());
                        unregisterReceiver();
                    });
        } else {
            isLinking = false;
            refresh(getContext());
            unregisterReceiver();
        }
    }

    /**
     * Releases the bus registration and the broadcast receiver when the tile leaves the window, so
     * neither keeps calling a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getInstance().unregister(this);
        unregisterReceiver();
    }
}
