/*
 * Acts as the single activity that decides which screen the user sees, driven by a login-state
 * stream and a session-state stream from the application object. onCreate wires the drawer, a
 * hidden search fragment, the event bus and an optional map service binding, then stores the
 * launch intent. Each emitted state goes through route, which runs the update check once and then
 * shows the opening, creation or home screen. The first entry into LOGGED runs onLogged, which
 * finally opens the stored link. Deep links, drawer clicks and Stepin callbacks all end in
 * showFragment, which swaps R.id.container, or in startActivity.
 */
package fr.zenrevan.chorus.activities;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.octo.android.robospice.SpiceManager;
import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.starting.ChooseFavoritesShopsActivity;
import fr.zenrevan.chorus.activities.starting.CreateAccountActivity;
import fr.zenrevan.chorus.activities.starting.OpeningActivity;
import fr.zenrevan.chorus.activities.starting.SplashActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.fragments.CGUFragment;
import fr.zenrevan.chorus.fragments.CarLocationFragment;
import fr.zenrevan.chorus.fragments.CatalogsListFragment;
import fr.zenrevan.chorus.fragments.CustomCourseTabHostFragment;
import fr.zenrevan.chorus.fragments.DebugBeaconFragment;
import fr.zenrevan.chorus.fragments.GamesFragment;
import fr.zenrevan.chorus.fragments.GoodDealsTabHostFragment;
import fr.zenrevan.chorus.fragments.HomeFragment;
import fr.zenrevan.chorus.fragments.MoviesListFragment;
import fr.zenrevan.chorus.fragments.MySpaceTabHostFragment;
import fr.zenrevan.chorus.fragments.NavigationDrawerFragment;
import fr.zenrevan.chorus.fragments.NewsListFragment;
import fr.zenrevan.chorus.fragments.PracticalInformationTabHostFragment;
import fr.zenrevan.chorus.fragments.PresentCardFragment;
import fr.zenrevan.chorus.fragments.RestaurantsTabHostFragment;
import fr.zenrevan.chorus.fragments.SearchFragment;
import fr.zenrevan.chorus.fragments.ServicesListFragment;
import fr.zenrevan.chorus.fragments.ShopsTabHostFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinGiftFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinNoAccountFragment;
import fr.zenrevan.chorus.fragments.stepin.StepinShopListFragment;
import fr.zenrevan.chorus.goloyalV2.GoloyalV2Helper;
import fr.zenrevan.chorus.interfaces.ActionBarActivity;
import fr.zenrevan.chorus.interfaces.IRobospiceActivity;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.map.MapActivity;
import fr.zenrevan.chorus.map.MapService;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.DeepLink;
import fr.zenrevan.chorus.model.DeepLinkV2;
import fr.zenrevan.chorus.model.Service;
import fr.zenrevan.chorus.model.StepinData;
import fr.zenrevan.chorus.model.User;
import fr.zenrevan.chorus.net.CachedSpiceService;
import fr.zenrevan.chorus.network.CreateAccountManager;
import fr.zenrevan.chorus.network.LoginStateManager;
import fr.zenrevan.chorus.network.RxException;
import fr.zenrevan.chorus.network.interfaces.MainRooter;
import fr.zenrevan.chorus.util.ForceUpdateChecker;
import fr.zenrevan.chorus.util.TopbarMenuManager;
import fr.zenrevan.chorus.views.MenuServiceItemView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import timber.log.Timber;

/**
 * Launcher and task root. It starts the splash screen and the data load, then routes on the
 * login state that the starting screens report: NONE shows the opening screen, CREATING the
 * account creation, LOGGED the home screen. It hosts the navigation drawer, the content container
 * (R.id.container) and the hidden search results, and opens the deep links of the home blocks,
 * notifications and pushes.
 */
public class MainActivity extends BaseFragmentActivity implements NavigationDrawerActivity, ActionBarActivity,
        IRobospiceActivity, HomeFragment.StepinCallback, MenuServiceItemView.Callback, MainRooter {

    /**
     * Extra key that openPendingLink checks first: a parcelable DeepLink stored under it wins over
     * any DeepLinkV2 the same intent could be parsed into.
     */
    public static final String DEEPLINK_INTERNAL = "deeplink_internal";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so a recreated
     * activity keeps its routing position.
     */
    private static final String STATE_ROUTED = "routed_state";
    private static final String STATE_CREATING_FROM_HERE = "creating_from_here";

    /**
     * Started in onStart and stopped in onStop, so requests run only while the activity is
     * visible; handed out through getSpiceManager.
     */
    private final SpiceManager mSpiceManager = new SpiceManager(CachedSpiceService.class);

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private DrawerLayout mDrawerLayout;
    private SearchFragment mSearchFragment;
    /**
     * True before the first onStart and again after each onStop; other code reads it through
     * isStopped.
     */
    private boolean mStopped = true;
    /**
     * Title captured by saveActionBarState; while it is null, restoreActionBarState leaves the bar
     * as it is.
     */
    private CharSequence mSavedTitle;

    /**
     * Both subscriptions are made in onCreate and disposed in onDestroy, so no state callback
     * reaches a destroyed activity.
     */
    private Disposable mLoginStateSubscription;
    private Disposable mSessionSubscription;
    /**
     * Last state that route acted on. Null means nothing has been routed yet, which gates the
     * update check and the map refresh on connection. It is saved across recreation, so a repeated
     * NONE or CREATING is not shown twice.
     */
    private LoginStateManager.LoginState mRoutedState;
    /**
     * Set when the creation screen is shown, read and cleared by onLogged to show the welcome
     * screen once, and cleared again when the state falls back to NONE.
     */
    private boolean mCreatingFromHere = false;
    /**
     * Once set by the update checker, route returns at its start for this and every later state,
     * so the app stays on the update prompt.
     */
    private boolean mUpdateNeeded = false;

    /**
     * Link intent waiting for a login. openPendingLink clears it before use, so each link opens at
     * most once.
     */
    private Intent mPendingLinkIntent;
    private MapService mMapService;
    /**
     * Holds the result of bindService, so onDestroy unbinds only a connection that was really
     * made.
     */
    private boolean mMapServiceBound = false;

    private final ServiceConnection mMapServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, which hands back the service instance
            // itself.
            mMapService = ((MapService.LocalBinder) service).getService();
            // The map's places name the centre's shops: they load once the data is (see route).
            if (mRoutedState != null) {
                mMapService.initServiceIfNeededAndUpdate();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, route skips the map refresh, and openSection passes null on to
            // MapActivity.replaceMapFragment.
            mMapService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout has to hold drawer_layout, navigation_drawer, search_container and
        // container, which are all looked up by id below.
        setContentView(R.layout.activity_main_drawer);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp is called before setUpDrawerEntries, which reads the drawer fragment's view; if
        // that view is still null, no entry gets a click listener.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
        setUpDrawerEntries();

        mSearchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.search_container);
        // After recreation the fragment manager brings back the earlier search fragment, so a new
        // one is added only when none is found. commitNow makes it exist, hidden, before any later
        // code tests isVisible.
        if (mSearchFragment == null) {
            mSearchFragment = new SearchFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.search_container, mSearchFragment).hide(mSearchFragment).commitNow();
        }

        // The topbar manager receives this activity, and the bus registration is undone in
        // onDestroy; the @Subscribe methods below receive the events.
        TopbarMenuManager.getInstance().setMainActivity(this);
        BusProvider.getInstance().register(this);

        // The map service is bound only when the configuration has a map; BIND_AUTO_CREATE starts
        // it if it is not running.
        if (Config.hasMap()) {
            mMapServiceBound = bindService(new Intent(this, MapService.class), mMapServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Only a fresh start keeps its intent as a pending link. After recreation the link was
        // already handled, so null stops it from opening again.
        mPendingLinkIntent = savedInstanceState == null ? getIntent() : null;

        if (savedInstanceState == null) {
            // A fresh start shows the splash and reloads the data; a recreated activity restores
            // the routing fields instead.
            showSplashScreen();
            App.getApplication().reloadData(this, false);
        } else {
            mRoutedState = (LoginStateManager.LoginState) savedInstanceState.getSerializable(STATE_ROUTED);
            mCreatingFromHere = savedInstanceState.getBoolean(STATE_CREATING_FROM_HERE, false);
        }

        // Every state the login manager emits goes to route on the main thread; errors go to
        // RxException.propagate.
        mLoginStateSubscription = App.getApplication().getLoginState().bindToState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::route, RxException::propagate);

        // A session that ends (logout, or a token the server refuses) leaves the home screen.
        mSessionSubscription = App.getApplication().getSessionManager().bindSessionState()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(logged -> {
                    // Only a session lost while logged has an effect: setting NONE makes route
                    // show the opening screen. A false value during NONE or CREATING is ignored.
                    if (!logged && mRoutedState == LoginStateManager.LoginState.LOGGED) {
                        App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.NONE);
                    }
                }, RxException::propagate);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The enum is stored as a Serializable; null is saved when no state has been routed yet.
        outState.putSerializable(STATE_ROUTED, mRoutedState);
        outState.putBoolean(STATE_CREATING_FROM_HERE, mCreatingFromHere);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new link replaces any link still waiting. It opens now when logged; otherwise onLogged
        // opens it after the next login.
        mPendingLinkIntent = intent;
        if (mRoutedState == LoginStateManager.LoginState.LOGGED) {
            openPendingLink();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the request manager on every onStart, matching the stop in onStop.
        mSpiceManager.start(this);
        mStopped = false;
    }

    @Override
    protected void onStop() {
        mStopped = true;
        // shouldStop is called only when the manager is started, so a stop without a matching
        // start is skipped.
        if (mSpiceManager.isStarted()) {
            mSpiceManager.shouldStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mLoginStateSubscription != null) {
            mLoginStateSubscription.dispose();
        }
        if (mSessionSubscription != null) {
            mSessionSubscription.dispose();
        }
        BusProvider.getInstance().unregister(this);
        if (mMapServiceBound) {
            unbindService(mMapServiceConnection);
            mMapServiceBound = false;
        }
        super.onDestroy();
    }

    /* ****************************************************************
     * Routing on the login state
     * ****************************************************************/

    private void route(LoginStateManager.LoginState state) {
        // Each emitted state is logged before the update gate below.
        Timber.d("route " + state);
        // The first state comes once the data is loaded: a version below the data's minimum
        // stops here, at the update prompt.
        if (mRoutedState == null && !mUpdateNeeded) {
            // The check runs only for the first state of a fresh activity and only while no update
            // is known; the test below sees mUpdateNeeded only once the callback has set it.
            ForceUpdateChecker.with(this).onUpdateNeeded(url -> {
                mUpdateNeeded = true;
                showUpdatePrompt(url);
            }).check();
        }
        if (mUpdateNeeded) {
            return;
        }
        // Every state that passes the update gate refreshes the map service, because the data it
        // needs is loaded by then.
        if (mMapService != null) {
            mMapService.initServiceIfNeededAndUpdate();
        }
        // Kept so the LOGGED case can tell a first login from a repeat. Example: NONE shows the
        // opening screen; CREATING shows the creation screen; LOGGED with previous CREATING shows
        // home and runs onLogged; a second LOGGED only calls showHome.
        LoginStateManager.LoginState previous = mRoutedState;
        // The opening and creation screens stay open until they report another state.
        if (state == previous && state != LoginStateManager.LoginState.LOGGED) {
            return;
        }
        mRoutedState = state;
        switch (state) {
            case NONE:
                // Clearing the flag here means a later login from the opening screen does not show
                // the welcome screen.
                mCreatingFromHere = false;
                showOpeningScreen();
                break;
            case CREATING:
                showCreateAccountScreen();
                break;
            case LOGGED:
                showHome();
                if (previous != LoginStateManager.LoginState.LOGGED) {
                    onLogged();
                }
                break;
        }
    }

    /**
     * Once per login: the loyalty programme's profile takes the user's, the welcome message after an
     * account made from here, the centre's pre-home, then the link the app was opened with.
     */
    private void onLogged() {
        // A failure to update the loyalty profile is logged and does not stop the rest of the
        // login steps.
        try {
            GoloyalV2Helper.getInstance().tryToUpdateUser(App.getApplication().getSessionManager().getUserStat());
        } catch (Exception e) {
            Timber.w(e, "MyPlay profile not updated");
        }

        if (mCreatingFromHere) {
            mCreatingFromHere = false;
            startActivityForResult(new Intent(this, WelcomeActivity.class), WelcomeActivity.REQUEST_CODE);
        }

        Center center = SharedPreferencesStorage.getCenter();
        // The pre-home opens only when its image URL is non-null and non-empty; the colour and TTL
        // are passed as they are.
        if (center != null && center.getPreHomeImageUrl() != null && !center.getPreHomeImageUrl().isEmpty()) {
            Intent intent = new Intent(this, PreHomeActivity.class);
            intent.putExtra(PreHomeActivity.INTERSTITIAL_URL_KEY, center.getPreHomeImageUrl());
            intent.putExtra(PreHomeActivity.BACKGROUND_COLOR_KEY, center.getPreHomeBgColor());
            intent.putExtra(PreHomeActivity.TTL_KEY, center.getPreHomeTtl());
            startActivityForResult(intent, PreHomeActivity.REQUEST_CODE);
        }

        // The pending link opens last, after route has already shown the home screen.
        openPendingLink();
    }

    private void showUpdatePrompt(String updateUrl) {
        // The dialog cannot be cancelled, so OK is the only way out: it opens the update URL when
        // there is one and then always finishes the activity. ActivityNotFoundException covers
        // devices with no app for that URL.
        new android.app.AlertDialog.Builder(this)
                .setMessage(R.string.update_needed)
                .setCancelable(false)
                .setPositiveButton(R.string.generic_ok, (dialog, which) -> {
                    if (updateUrl != null) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                        } catch (ActivityNotFoundException e) {
                            Timber.w(e, "No store to update the app");
                        }
                    }
                    finish();
                })
                .show();
    }

    @Override
    public void showOpeningScreen() {
        // Removing the content first means no screen from the previous session stays behind the
        // opening screen.
        clearContent();
        startActivityForResult(new Intent(this, OpeningActivity.class), OpeningActivity.REQUEST_CODE);
    }

    @Override
    public void showLoginScreen() {
        // Login has no screen of its own; it goes through the opening screen.
        showOpeningScreen();
    }

    /**
     * The session's user (its token, and the email of a new Facebook login) becomes the account
     * being created.
     */
    @Override
    public void showCreateAccountScreen() {
        clearContent();
        // The flag is set before the asynchronous user lookup. The creation screen starts only
        // after setUserForAccountCreation completes, and on the main thread.
        mCreatingFromHere = true;
        App.getApplication().getSessionManager().getUser()
                .flatMapCompletable(user -> new CreateAccountManager().setUserForAccountCreation(user))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> startActivityForResult(new Intent(this, CreateAccountActivity.class), CreateAccountActivity.REQUEST_CODE),
                        RxException::propagate);
    }

    @Override
    public void showSplashScreen() {
        // Launch path with checkConnect true; onUserDisconnect starts the same splash with false.
        startActivity(new Intent(this, SplashActivity.class).putExtra("checkConnect", true));
    }

    @Override
    public void showHome() {
        // A HomeFragment already in the container is kept, so repeated LOGGED states do not
        // rebuild it.
        if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment)) {
            showFragment(new HomeFragment());
        }
        setMenuPosition(R.id.text_view_home);
    }

    @Override
    public void showOther(String code) {
        // The code is parsed with DeepLink.fromUrl; a null result is ignored by openDeepLink.
        openDeepLink(DeepLink.fromUrl(code));
    }

    private void clearContent() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        // commitAllowingStateLoss lets the removal go through even after the state has been saved,
        // though then the removal is not part of the saved state.
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitAllowingStateLoss();
        }
    }

    private void showFragment(Fragment fragment) {
        // Search results are hidden first so the new content is visible. The replace is not added
        // to the back stack, so Back does not return to the previous section.
        if (mSearchFragment != null && mSearchFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(mSearchFragment).commitAllowingStateLoss();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        shouldCloseDrawer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CarLocationFragment.REQUEST_IMAGE_CAPTURE:
                // The picture is read as a Bitmap from the extras under "data" and posted on the
                // bus; a cancel or a missing extra posts nothing.
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    BusProvider.getInstance().post(new Event.PictureAvailable((Bitmap) data.getExtras().get("data")));
                }
                break;
            case CreateAccountActivity.REQUEST_CODE:
                // Leaving the account creation started from here without an account: back to the
                // opening screen.
                if (App.getApplication().getLoginState().getState() == LoginStateManager.LoginState.CREATING) {
                    App.getApplication().getLoginState().onStateChanged(LoginStateManager.LoginState.NONE);
                }
                break;
            case PreHomeActivity.REQUEST_CODE:
                Center center = SharedPreferencesStorage.getCenter();
                // The centre's pre-home link opens only when the pre-home returned RESULT_OK;
                // fromUrlPrehome may give null, and then nothing opens.
                if (resultCode == RESULT_OK && center != null) {
                    DeepLink link = DeepLink.fromUrlPrehome(center.getPreHomeLinkUrl());
                    if (link != null) {
                        openDeepLink(link);
                    }
                }
                break;
            case WelcomeActivity.REQUEST_CODE:
                break;
            case ChooseFavoritesShopsActivity.REQUEST_CODE:
                // ChooseFavoritesShopsActivity: the favourites fragment reloads when resumed.
                break;
            default:
                break;
        }
    }

    /* ****************************************************************
     * Deep links
     * ****************************************************************/

    private void openPendingLink() {
        Intent intent = mPendingLinkIntent;
        // The field is cleared before the link is used, so an onNewIntent or a second onLogged
        // cannot open the same link again.
        mPendingLinkIntent = null;
        if (intent == null) {
            return;
        }
        // The internal DeepLink extra is tried first; otherwise DeepLinkV2.buildFromIntent parses
        // the intent, and a null result means no link.
        DeepLink internal = intent.getParcelableExtra(DEEPLINK_INTERNAL);
        if (internal != null) {
            openDeepLink(internal);
            return;
        }
        DeepLinkV2 link = DeepLinkV2.buildFromIntent(intent);
        if (link != null) {
            openDeepLink(link);
        }
    }

    /**
     * Types shown inside this activity call showHome or showFragment; the others build an intent
     * that is started at the end. Example: TYPE_SHOP with id "42" starts ShopActivity with int 42
     * under shop_light_id_key, while id "abc" makes idIntent return null, so nothing starts.
     */
    public void openDeepLink(DeepLink deepLink) {
        if (deepLink == null) {
            return;
        }
        Intent intent = null;
        switch (deepLink.getType()) {
            case DeepLink.TYPE_HOME:
                showHome();
                break;
            case DeepLink.TYPE_SHOP:
                intent = idIntent(ShopActivity.class, "shop_light_id_key", deepLink.getId());
                break;
            case DeepLink.TYPE_DEAL:
                intent = idIntent(GoodDealRectoActivity.class, "good_deal_light_id_key", deepLink.getId());
                break;
            case DeepLink.TYPE_NEWS:
                intent = idIntent(NewsActivity.class, "news_light_id_key", deepLink.getId());
                break;
            case DeepLink.TYPE_CATALOG:
                intent = idIntent(CatalogActivity.class, "catalog_light_id_key", deepLink.getId());
                break;
            case DeepLink.TYPE_GAME:
                showFragment(new GamesFragment());
                setMenuPosition(R.id.text_view_games);
                break;
            case DeepLink.TYPE_FAVORI:
                showFragment(new MySpaceTabHostFragment());
                setMenuPosition(R.id.text_view_my_space);
                break;
            case DeepLink.TYPE_URL:
                if (deepLink.getId() != null) {
                    // A URL link with a null id builds no intent, so it does nothing.
                    intent = new Intent(this, WebViewActivity.class).putExtra("url", deepLink.getId());
                }
                break;
            default:
                // Unknown types are logged and open nothing.
                Timber.w("Unknown deep link type " + deepLink.getType());
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    private Intent idIntent(Class<?> activity, String key, String id) {
        try {
            // Integer.parseInt throws NumberFormatException for a null id as well as for a
            // non-number, so both are logged and give null.
            return new Intent(this, activity).putExtra(key, Integer.parseInt(id));
        } catch (NumberFormatException e) {
            Timber.w("Invalid deep link id " + id);
            return null;
        }
    }

    private void openDeepLink(DeepLinkV2 link) {
        Intent intent = null;
        // List types open the matching drawer section, which also moves the selection. A SERVICE
        // link reuses the drawer's service handler, and object links pass the parsed model under
        // the "_light_key" extras.
        switch (link.getType()) {
            case HOME:
                showHome();
                break;
            case SHOPSLIST:
                openSection(R.id.text_view_shops);
                break;
            case DEALSLIST:
                openSection(R.id.text_view_good_deals);
                break;
            case NEWSLIST:
                openSection(R.id.text_view_news);
                break;
            case CATALOGSLIST:
                openSection(R.id.text_view_catalogs);
                break;
            case GAMESLIST:
            case GAME:
                openSection(R.id.text_view_games);
                break;
            case SERVICESLIST:
                showFragment(ServicesListFragment.newInstance(-1));
                break;
            case SERVICE:
                if (link.getService() != null) {
                    onMenuServiceClicked(link.getService());
                }
                break;
            case BROWSER:
                // Hands the URI to another app; the catch below covers a device with no app for
                // it.
                intent = new Intent(Intent.ACTION_VIEW, link.getUri());
                break;
            case WEBVIEW:
                intent = new Intent(this, WebViewActivity.class).putExtra("url", link.getUri().toString());
                break;
            case SHOP:
                if (link.getShop() != null) {
                    intent = new Intent(this, ShopActivity.class).putExtra("shop_light_key", link.getShop());
                }
                break;
            case DEAL:
                if (link.getDeal() != null) {
                    intent = new Intent(this, GoodDealRectoActivity.class).putExtra("good_deal_light_key", link.getDeal());
                }
                break;
            case NEWS:
                if (link.getNews() != null) {
                    intent = new Intent(this, NewsActivity.class).putExtra("news_light_key", link.getNews());
                }
                break;
            case CATALOG:
                if (link.getCatalog() != null) {
                    intent = new Intent(this, CatalogActivity.class).putExtra("catalog_light_key", link.getCatalog());
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Timber.w(e, "Cannot open deep link");
            }
        }
    }

    /* ****************************************************************
     * Navigation drawer
     * ****************************************************************/

    private static final int[] DRAWER_ENTRIES = {
            R.id.text_view_home, R.id.text_view_shops, R.id.text_view_good_deals, R.id.text_view_news,
            R.id.text_view_events, R.id.text_view_catalogs, R.id.text_view_restaurants, R.id.text_view_cinema,
            R.id.text_view_practical_information, R.id.view_map, R.id.text_view_present_card, R.id.text_view_games,
            R.id.text_view_custom_course, R.id.text_view_my_space, R.id.text_view_privacy, R.id.text_view_my_play,
            R.id.text_view_stepin, R.id.text_view_debugbeacon
    };

    /**
     * Gives every drawer entry the same click path; ids that the drawer view does not contain are
     * skipped.
     */
    private void setUpDrawerEntries() {
        View drawer = mNavigationDrawerFragment.getView();
        if (drawer == null) {
            return;
        }
        for (int id : DRAWER_ENTRIES) {
            View entry = drawer.findViewById(id);
            if (entry != null) {
                // The listener passes the clicked view's id, so one lambda serves all eighteen
                // entries.
                entry.setOnClickListener(v -> openSection(v.getId()));
            }
        }
    }

    /**
     * Opens the drawer entry with this view id and marks it selected.
     */
    private void openSection(int viewId) {
        // Each branch puts its content in the container, and the last line marks the entry
        // selected. The map entry and MyPlay return early, so a failed map or the external MyPlay
        // screen does not move the selection.
        if (viewId == R.id.text_view_home) {
            showHome();
        } else if (viewId == R.id.text_view_shops) {
            showFragment(new ShopsTabHostFragment());
        } else if (viewId == R.id.text_view_good_deals) {
            showFragment(new GoodDealsTabHostFragment());
        } else if (viewId == R.id.text_view_news) {
            // Both news and events use NewsListFragment: news with the root news category and
            // false, events with Config.EVENT_ID cast to int and true.
            showFragment(NewsListFragment.newInstance(fr.zenrevan.chorus.model.Category.ROOT_CATEGORY_NEWS.getId(), false));
        } else if (viewId == R.id.text_view_events) {
            showFragment(NewsListFragment.newInstance((int) Config.EVENT_ID, true));
        } else if (viewId == R.id.text_view_catalogs) {
            showFragment(new CatalogsListFragment());
        } else if (viewId == R.id.text_view_restaurants) {
            showFragment(new RestaurantsTabHostFragment());
        } else if (viewId == R.id.text_view_cinema) {
            showFragment(new MoviesListFragment());
        } else if (viewId == R.id.text_view_practical_information) {
            showFragment(new PracticalInformationTabHostFragment());
        } else if (viewId == R.id.view_map) {
            // The service may still be null here; a null fragment ends the method without changing
            // the content or the selection.
            Fragment map = MapActivity.replaceMapFragment(this, mMapService);
            if (map == null) {
                return;
            }
            showFragment(map);
        } else if (viewId == R.id.text_view_present_card) {
            showFragment(new PresentCardFragment());
        } else if (viewId == R.id.text_view_games) {
            showFragment(new GamesFragment());
        } else if (viewId == R.id.text_view_custom_course) {
            showFragment(new CustomCourseTabHostFragment());
        } else if (viewId == R.id.text_view_my_space) {
            showFragment(new MySpaceTabHostFragment());
        } else if (viewId == R.id.text_view_privacy) {
            // Type 1 is the privacy text (DataHandler.hasPrivacy).
            showFragment(CGUFragment.create(1));
        } else if (viewId == R.id.text_view_my_play) {
            // The drawer closes before MyPlay starts; on failure the error is logged and the user
            // sees a short toast.
            shouldCloseDrawer();
            try {
                GoloyalV2Helper.getInstance().startLogged(this, App.getApplication().getSessionManager().getUserStat());
            } catch (Exception e) {
                Timber.w(e, "MyPlay unavailable");
                Toast.makeText(this, R.string.unavailable_feature, Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (viewId == R.id.text_view_stepin) {
            showHome();
            // Applies the pending replace to the home screen before the event is posted, so the
            // home fragment is attached when the event goes out.
            getSupportFragmentManager().executePendingTransactions();
            BusProvider.getInstance().post(new Event.StepinClickFromMenu());
        } else if (viewId == R.id.text_view_debugbeacon) {
            showFragment(new DebugBeaconFragment());
        }
        setMenuPosition(viewId);
    }

    public void setMenuPosition(int viewId) {
        // Skipped while the drawer fragment has no view, for example before it is laid out.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.getView() != null) {
            mNavigationDrawerFragment.setSelected(viewId);
        }
    }

    @Override
    public void onMenuServiceClicked(Service service) {
        // Selection here is done by the Service object rather than by a view id.
        showFragment(ServicesListFragment.newInstance(service.getId()));
        mNavigationDrawerFragment.setSelected(service);
    }

    @Override
    public void setDrawerLockMode(int lockMode) {
        mNavigationDrawerFragment.setDrawerLockMode(lockMode);
    }

    @Override
    public void setCurrentEditText(EditText editText) {
        mNavigationDrawerFragment.setCurrentEditText(editText);
    }

    @Override
    public void shouldCloseDrawer() {
        // Only an open drawer is closed, and setClosing is set before closeDrawer is called.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.setClosing(true);
            mNavigationDrawerFragment.closeDrawer();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes, in order: the open drawer, the visible search results, the back stack, then
        // any logged-in non-home content, which returns to home. Only home, or a state other than
        // LOGGED, reaches the default handling.
        if (mNavigationDrawerFragment != null && mNavigationDrawerFragment.isDrawerOpen()) {
            shouldCloseDrawer();
        } else if (mSearchFragment != null && mSearchFragment.isVisible()) {
            getSupportFragmentManager().beginTransaction().hide(mSearchFragment).commit();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if (!(getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment)
                && mRoutedState == LoginStateManager.LoginState.LOGGED) {
            showHome();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The topbar menu is filled by the shared manager; invalidateOptionsMenu calls this again
        // to rebuild it.
        TopbarMenuManager.getInstance().onCreateOptionsMenuDefault(this, menu, getMenuInflater());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void saveActionBarState() {
        if (getActionBar() != null) {
            // Without an action bar nothing is saved, and the earlier title stays in place.
            mSavedTitle = getActionBar().getTitle();
        }
    }

    @Override
    public void restoreActionBarState() {
        if (getActionBar() != null && mSavedTitle != null) {
            getActionBar().setTitle(mSavedTitle);
        }
    }

    public SearchFragment getSearchFragment() {
        return mSearchFragment;
    }

    public boolean isStopped() {
        return mStopped;
    }

    @Override
    public SpiceManager getSpiceManager() {
        return mSpiceManager;
    }

    /* ****************************************************************
     * Bus events (they may come from any thread)
     * ****************************************************************/

    /**
     * The session ends (the session observer then shows the opening screen); with launchSplash the
     * splash and a data reload come first.
     */
    @Subscribe
    public void onUserDisconnect(Event.UserDisconnectEvent event) {
        // Bus events may come from any thread, so the work runs on the UI thread. With
        // launchSplash, the splash and a data reload start before the logout. The logout then ends
        // the session, and the session observer moves the state to NONE.
        runOnUiThread(() -> {
            if (event.launchSplash()) {
                startActivity(new Intent(this, SplashActivity.class).putExtra("checkConnect", false));
                App.getApplication().reloadData(this, false);
            }
            App.getApplication().getSessionManager().logout().subscribe(() -> { }, RxException::propagate);
        });
    }

    @Subscribe
    public void onOpenParkingAFAPARK(Event.OpenParkingAFAPARK event) {
        // Opens the map activity with the AFAPARK parking already selected.
        runOnUiThread(() -> startActivity(MapActivity.buildWithParamsWithAfaparkSelected(this)));
    }

    @Subscribe
    public void onParkingPlaceUpdate(Event.ParkingPlaceUpdate event) {
        // Rebuilds the topbar menu through onCreateOptionsMenu so it shows the updated parking
        // place.
        runOnUiThread(this::invalidateOptionsMenu);
    }

    /* ****************************************************************
     * Stepin (HomeFragment.StepinCallback)
     * ****************************************************************/

    @Override
    public void onStartStepinApplication(String applicationId) {
        try {
            // The application id is used as a URI to view; with no app to handle it, the error is
            // only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(applicationId)));
        } catch (ActivityNotFoundException e) {
            Timber.w(e, "Stepin application not found");
        }
    }

    @Override
    public void onStartStepinGift(int shopId) {
        showFragment(StepinGiftFragment.newInstance(shopId));
    }

    @Override
    public void onStartStepinHome(int shopId) {
        showFragment(StepinFragment.newInstance(shopId));
    }

    @Override
    public void onStartStepinNoAccount() {
        showFragment(new StepinNoAccountFragment());
    }

    @Override
    public void onStartStepinShopsList(HomeFragment.StepinScreen screen) {
        showFragment(StepinShopListFragment.newInstance(screen));
    }

    @Override
    public void onEndStepinShopList(HomeFragment.StepinScreen screen) {
        // MAIN and GIFT rebuild their screens from the user's step count instead of a shop id;
        // HOME and any other value return to home.
        switch (screen) {
            case MAIN:
                showFragment(StepinFragment.newInstance(getStepinSteps()));
                break;
            case GIFT:
                showFragment(StepinGiftFragment.newInstance(getStepinSteps()));
                break;
            case HOME:
            default:
                showHome();
                break;
        }
    }

    @Override
    public void onEndStepinGift(int shopId) {
        showFragment(StepinFragment.newInstance(shopId));
    }

    @Override
    public void onDisconnect() {
        // Reloads the user from the session and shows home once the new user arrives on the main
        // thread.
        App.getApplication().getSessionManager().reloadUser()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> showHome(), RxException::propagate);
    }

    private int getStepinSteps() {
        User user = App.getApplication().getSessionManager().getUserStat();
        StepinData data = user.getStepinData();
        // Gives 0 steps when the user has no Stepin data or that data has no Stepin user.
        return data != null && data.getUser() != null ? data.getUser().getSteps() : 0;
    }
}
