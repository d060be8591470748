/*
 * Sets up the application process. onCreate publishes the application and its context through
 * static getters and registers activity lifecycle tracking. It then initializes Firebase,
 * GoloyalV2, beacon, Facebook, action, image-loading, session and crash-reporting services in a
 * fixed order. A beacon manager is started only when the device passes the altbeacon BLE check and
 * a beacon key is configured, so callers must null-check getBeaconManager. A timer pair lets
 * activities mark the app as having gone to the background when a transition outlasts a short
 * delay, and further helpers report network state, emulator builds and whether a related package
 * is installed.
 */
package fr.zenrevan.chorus;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import fr.zenrevan.chorus.beacon.afapark.BeaconMillenaireManager;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.firebase.FirebaseHelper;
import fr.zenrevan.chorus.goloyalV2.GoloyalV2Helper;
import fr.zenrevan.chorus.network.AccountsManager;
import fr.zenrevan.chorus.network.ApiErrorManager;
import fr.zenrevan.chorus.network.LoginStateManager;
import fr.zenrevan.chorus.network.interfaces.IAccount;
import fr.zenrevan.chorus.network.interfaces.ILoginState;
import fr.zenrevan.chorus.network.interfaces.ISession;
import fr.zenrevan.chorus.services.ChorusiBeaconManager;
import fr.zenrevan.chorus.util.Actions;
import fr.zenrevan.ibeacon.platform.service.RSiBeaconManager;

import io.fabric.sdk.android.Fabric;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BleNotAvailableException;

import timber.log.Timber;

public class App extends Application {

    /**
     * The static fields are set in onCreate, so the static getters return null if called before
     * the application has been created.
     */
    private static App sApplication;

    private static Context sContext;

    /**
     * Null unless BLE passed the check in onCreate and a beacon key is configured.
     */
    private static RSiBeaconManager mBeaconManager;

    private ApiErrorManager errorHandler;

    private  Timer mActivityTransitionTimer;
    private  TimerTask mActivityTransitionTimerTask;
    /**
     * Delay in milliseconds before the transition task flags the app as having been in the
     * background.
     */
    private  final long MAX_ACTIVITY_TRANSITION_TIME_MS = 10;
    private static  AppLifeCycleHelper sLifeCycleHelper;
    /**
     * Set to true by the timer task on the Timer's own thread, and reset to false by
     * stopActivityTransitionTimer.
     */
    public boolean wasInBackground;

    public static App getApplication() {
        return sApplication;
    }

    public static Context getAppContext() {
        return sContext;
    }

    public static RSiBeaconManager getBeaconManager() {
        return mBeaconManager;
    }


    /**
     * Needs sContext from onCreate. With no active network it returns false, and a network that is
     * still connecting counts as connected.
     */
    public static boolean isConnectedOrConnecting() {
        ConnectivityManager cm = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        return isConnected;
    }

    /**
     * Only Build.PRODUCT decides: a product such as "sdk_phone" matches through "sdk_", while a
     * null product returns false.
     */
    public static boolean isAndroidEmulator() {
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        if (product != null && (product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_")) ) {
            return true;
        }
        return false;
    }

    ISession sessionManager;
    public ISession getSessionManager() {
        return sessionManager;
    }


    ILoginState loginState;
    public ILoginState getLoginState() {
        return loginState;
    }

    /**
     * Returns the same object as getSessionManager, cast to IAccount; it is null before onCreate.
     */
    public IAccount getAccountManager() {
        return (IAccount) sessionManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();


        // Statics are assigned first so that services started later in onCreate can call
        // getApplication and getAppContext.
        sApplication = this;
        sContext = this.getApplicationContext();
        sLifeCycleHelper = new AppLifeCycleHelper(sContext); // Register for activity callbacks
        sLifeCycleHelper.init();

        // Installs a process-wide in-memory cookie store used by java.net HTTP connections.
        CookieHandler.setDefault(new CookieManager());

        // Failures of these two initializations are logged and skipped so the rest of startup
        // still runs.
        try { FirebaseHelper.getInstance().init(this); } catch (Exception e) { Timber.e("Error init firebase",e); }
        try { GoloyalV2Helper.getInstance().init(this); } catch (Exception e) { Timber.e("Error init GoloyalV2",e); }

        // Only BleNotAvailableException marks BLE as unsupported; any other exception from the
        // check propagates out of onCreate.
        boolean bleSupported = false;
        try {
            // Test for BLE support on device, use altbeacon API
            BeaconManager bm = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(this);
            bm.checkAvailability();
            bleSupported = true;
        } catch (BleNotAvailableException e) {
            bleSupported = false;
        }
        if ( bleSupported  && Config.PARAM_BeaconAppKey != null && !Config.PARAM_BeaconAppKey.isEmpty()) {
            mBeaconManager = new ChorusiBeaconManager(this);
            mBeaconManager.setGeofencesEnabled(true);
            mBeaconManager.start();
        }

        // Runs independently of the BLE check above; errors are logged and startup continues.
        if ( Config.PARAM_BeaconDir != null && !Config.PARAM_BeaconDir.isEmpty() ) {
            try {
                Timber.d("BeaconV2 - Start singleton");
                BeaconMillenaireManager.getInstance().start(Config.PARAM_BeaconDir, this);
            } catch (Exception e) {
                Timber.e("BeaconV2 - Error", e);
            }
        }

        // initialize the Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        Actions.getInstance().start(sContext);
        initImageLoader();
        // The session and login-state objects are created late in onCreate, so their getters
        // return null until this point.
        sessionManager = new AccountsManager();
        loginState = new LoginStateManager();


        Fabric.with(this, new Crashlytics());
    }




    /**
     * Images are cached in memory and on disk and fade in over the platform's short animation
     * time. Downloads use a 30000 ms connect timeout and a 2 * 60000 = 120000 ms read timeout.
     * Five threads at maximum priority take the most recently queued request first (LIFO).
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new FadeInBitmapDisplayer(getResources().getInteger(android.R.integer.config_shortAnimTime)))
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .defaultDisplayImageOptions(options)
                .imageDownloader(new BaseImageDownloader(this, 30000, 2 * 60000))
                        //BaseImageDownloader(Context context, int connectTimeout, int readTimeout)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(5)
                .threadPriority(Thread.MAX_PRIORITY)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Has no effect when no beacon manager was started.
     */
    public void googlePlayServiceConnected() {
        if (mBeaconManager != null) {
            mBeaconManager.googlePlayServiceConnected();
        }
    }

    /**
     * Schedules a one-shot task that sets wasInBackground after 10 ms unless
     * stopActivityTransitionTimer cancels it first. Each call replaces the previous timer and task
     * references.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                App.this.wasInBackground = true;
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels the pending task and its timer thread, and clears wasInBackground even if the task
     * already ran.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    /**
     * Initializes DataHandler once with the given context, then loads its data on every call.
     */
    public void reloadData(Context context, boolean clean) {
        Timber.d("Reload Data");
        if ( !(DataHandler.getInstance().isInitialized()) )
            DataHandler.getInstance().init(context);
        DataHandler.getInstance().loadData();
    }

    /**
     * Checks three package names in turn and returns true at the first one installed; it returns
     * false only when none is found.
     */
    public boolean isStepinInstalledOnDevice(){
        PackageManager pm = this.getPackageManager();
        try {
            String packageName = "com.cosm.stepin";
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            try {
                String packageName = "com.cosm.stepin.dev";
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e2) {
                try {
                    String packageName = "com.cosm.stepin.test";
                    pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    return true;
                } catch (PackageManager.NameNotFoundException e3) {
                    return false;
                }
            }
        }
    }

    /**
     * MultiDex is installed right after the base context is attached, before classes from
     * secondary dex files are needed.
     */
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Created lazily on first use with the application context, then reused.
     */
    public ApiErrorManager getErrorHandler() {
        if (errorHandler == null) {
            errorHandler = new ApiErrorManager(this.getApplicationContext());
        }
        return errorHandler;
    }
}
