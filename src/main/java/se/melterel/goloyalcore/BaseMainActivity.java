/*
 * Provides the shared base for the app's main screen: it installs the toolbar from the main
 * layout, captures a pending deep link on first creation, and runs a top banner that shows today's
 * opening hours. A deep link comes either as a VIEW intent URI or as a string extra. It is turned
 * into an activity intent and a fragment, which subclasses read through the getters and then clear
 * with the remove methods. setupToolbar and setupTopBanner look up the views that setTitle and the
 * banner methods use, so they must run first. Login state, the session id and the web API come
 * from the inherited core object, and logging out resets the banner, navigation and favorites.
 */
package se.melterel.goloyalcore;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import se.melterel.goloyalcore.activities.HoursActivity;
import se.melterel.goloyalcore.favorites.FavoritesManager;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.responses.FavoritesResponse;
import se.melterel.goloyalcore.responses.TodayHoursResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.DeepLink;
import se.melterel.goloyalcore.utils.Preferences;

public abstract class BaseMainActivity extends BaseActivity {

    private static final String TAG = BaseMainActivity.class.getSimpleName();
    public static final String ARG_SKIP_TUTORIAL_CHECK = "skip_tutorial_check";
    private static final String NOTIFICATION_DEEP_LINK_KEY = "deeplink";
    public static final String ARG_LAUNCH_FIRST_FRAG = "launch_first";
    /**
     * Deep-link targets found by checkDeepLinks; they stay set until a subclass consumes them and
     * calls the matching remove method.
     */
    private Intent mDeepLinkIntent;
    private Fragment mDeepLinkFragment;
    private Toolbar mToolBar;
    private TextView mToolBarTitle;
    private ImageView mToolbarImage;
    /**
     * Cached hours text from the server; null means not fetched yet or reset by logOut, which
     * makes the next getTodayHoursData call request it again.
     */
    private String mTodayHours = null;
    private Button mTutorialButton;
    private TextView mTopBanner;

    public abstract void setFragment(Fragment fragment, boolean addToBackStack);

    public abstract void notifyFragmentChanged();

    /**
     * Called by logOut after the session is reset, with true so the navigation is added to the
     * back stack.
     */
    public abstract void navigateToFirstItem(boolean addToBackStack);

    /**
     * The tutorial button always passes true here.
     */
    protected abstract void launchTutorialActivity(boolean showSkipPage);

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // An empty bundle is saved so that no fragment state is restored on recreation.
        super.onSaveInstanceState(new Bundle());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mToolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolBar);

        // Deep links are read only on first creation, so recreating the activity does not handle
        // the same link twice.
        if (savedInstanceState == null) {
            checkDeepLinks();
        }
    }

    private void checkDeepLinks() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // A VIEW intent carries the link as the URI host, for example a URI whose host is "offers"
        // passes "offers" to DeepLink.
        if (action != null && action.equals(Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            if (data != null) {
                String host = data.getHost();
                if (host != null && !host.isEmpty()) {
                    // Marks the launching intent so code reading ARG_SKIP_TUTORIAL_CHECK knows a
                    // deep link is being handled.
                    intent.putExtra(ARG_SKIP_TUTORIAL_CHECK, true);
                    mDeepLinkIntent = DeepLink.getActivityIntent(this, host);
                    mDeepLinkFragment = DeepLink.getFragment(host);
                }
                // The URI is removed from the launching intent even when the host was empty, so
                // later reads of the intent no longer see it.
                getIntent().setData(null);
            }
        } else {
            // Any other launch is checked for a deep-link string extra under the notification key,
            // which goes through the same DeepLink lookups as a URI host.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String deepLink = extras.getString(NOTIFICATION_DEEP_LINK_KEY);
                if (deepLink != null) {
                    intent.putExtra(ARG_SKIP_TUTORIAL_CHECK, true);
                    mDeepLinkIntent = DeepLink.getActivityIntent(this, deepLink);
                    mDeepLinkFragment = DeepLink.getFragment(deepLink);
                }
            }
        }
    }

    public Intent getDeepLinkIntent() {
        return mDeepLinkIntent;
    }

    public void removeDeepLinkIntent() {
        mDeepLinkIntent = null;
    }

    public Fragment getDeepLinkFragment() {
        return mDeepLinkFragment;
    }

    public void removeDeepLinkFragment() {
        mDeepLinkFragment = null;
    }

    /**
     * Must be called before setTitle, which dereferences both views looked up here; a null
     * drawable keeps the image from the layout.
     */
    public void setupToolbar(@Nullable Drawable toolbarImage) {
        mToolBarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolbarImage = (ImageView) findViewById(R.id.toolbar_home_image);
        if (toolbarImage != null) {
            mToolbarImage.setImageDrawable(toolbarImage);
        }
    }

    public Toolbar getToolBar() {
        return mToolBar;
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title shows the toolbar image in place of the text; any non-null title, even an
        // empty one, hides the image and shows the text.
        String titleString = title != null ? title.toString() : null;
        if (titleString == null) {
            mToolbarImage.setVisibility(View.VISIBLE);
            mToolBarTitle.setVisibility(View.GONE);
        } else {
            mToolBarTitle.setText(titleString);
            mToolBarTitle.setVisibility(View.VISIBLE);
            mToolbarImage.setVisibility(View.GONE);
        }
    }

    public void showTutorialButton(boolean show) {
        // The button view is looked up once and reused on later calls.
        if (mTutorialButton == null) {
            mTutorialButton = (Button) findViewById(R.id.toolbar_tutorial_button);
        }

        if (show) {
            mTutorialButton.setVisibility(View.VISIBLE);
            mTutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchTutorialActivity(true);
                }
            });
        } else {
            mTutorialButton.setVisibility(View.GONE);
        }
    }

    /**
     * Requires mTodayHours to be non-null; it is only called after the hours arrive or when they
     * are already cached.
     */
    private void setTopbannerText() {
        mTopBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.top_banner_color_logged_in));
        // Either of these two literal values counts as closed and shows the closed string; any
        // other value is inserted into the opening-hours format string.
        if (mTodayHours.equals("Closed") || mTodayHours.equals("Stängt")) {
            mTopBanner.setText(getString(R.string.top_banner_closed));
        } else {
            mTopBanner.setText(getString(R.string.top_banner_opening_hours, mTodayHours));
        }
    }

    public void showTopBanner(boolean show) {
        // Does nothing until setupTopBanner has looked up the banner view.
        if (mTopBanner != null) {
            if (show) {
                mTopBanner.setVisibility(View.VISIBLE);
            } else {
                mTopBanner.setVisibility(View.GONE);
            }
        }
    }

    public void setupTopBanner() {
        mTopBanner = (TextView) findViewById(R.id.top_banner_info);
        // Sets the colour for the current login state; setTopbannerText later applies the
        // logged-in colour again when the hours arrive.
        if (mGoLoyalCore.isUserLoggedIn()) {
            mTopBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.top_banner_color_logged_in));
        } else {
            mTopBanner.setBackgroundColor(ContextCompat.getColor(this, R.color.top_banner_color_logged_out));
        }
        mTopBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoLoyalCore.isUserLoggedIn()) {
                    startActivity(new Intent(BaseMainActivity.this, HoursActivity.class));
                } else {
                    startActivity(new Intent(BaseMainActivity.this, LoginActivity.class));
                }
            }
        });
        // The hours request runs asynchronously, so the banner is hidden right away and only shown
        // when showTopBanner(true) is called.
        getTodayHoursData();
        showTopBanner(false);
    }

    public void getTodayHoursData() {
        // Skips the request before setupTopBanner or while logged out, so mTodayHours is never
        // fetched for an anonymous user.
        if (mTopBanner == null || !mGoLoyalCore.isUserLoggedIn()) {
            return;
        }

        // Only the first call makes a request; later calls reuse the cached text until logOut
        // clears it.
        if (mTodayHours == null) {
            mGoLoyalCore.getWebApi().getTodayHours(new ResponseCallback<TodayHoursResponse>() {
                @Override
                public void onSuccess(TodayHoursResponse response) {
                    mTodayHours = response.getHours();
                    setTopbannerText();
                }

                @Override
                public void onError(int code, String message) {
                    Log.d(TAG, "getTodayHours call failed: " + code + " - " + message);
                    mErrorHandler.handle(code, message);
                }
            });
        } else {
            setTopbannerText();
        }
    }

    public void logOut() {
        mGoLoyalCore.getWebApi().logOut(new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse data) {
                // The session falls back to the stored anonymous id before getFavorites runs. That
                // id differs from the logged-in session id saved in FavoritesManager, so the
                // favorites are fetched again for the anonymous session.
                mGoLoyalCore.setSessionId(Preferences.getAnonymousId());
                mGoLoyalCore.setUserLoggedIn(false);
                mTodayHours = null;
                if (mTopBanner != null) {
                    mTopBanner.setText(getString(R.string.top_banner_info_text));
                    mTopBanner.setBackgroundColor(ContextCompat.getColor(BaseMainActivity.this,
                            R.color.top_banner_color_logged_out));
                }
                navigateToFirstItem(true);
                getFavorites();
            }

            @Override
            public void onError(int code, String message) {
                // A failed logout runs the same local cleanup with a null response, so the user is
                // always logged out on the device.
                onSuccess(null);
            }
        });
    }

    protected void getFavorites() {
        // Favorites are fetched only when the feature is on and once per session id.
        // FavoritesManager keeps the id that the last successful fetch was made for.
        if (!mGoLoyalCore.getProperties().isFavoritesEnabled()
                || mGoLoyalCore.getSessionId().equals(FavoritesManager.getSessionId())) {
            return;
        }

        mGoLoyalCore.getWebApi().getFavorites(new ResponseCallback<FavoritesResponse>() {
            @Override
            public void onSuccess(FavoritesResponse data) {
                // The session id is recorded before the lists are added, which marks this session
                // as loaded for later getFavorites calls.
                FavoritesManager.setSessionId(mGoLoyalCore.getSessionId());
                FavoritesManager.addFavoriteOffers(data.getOffers());
                FavoritesManager.addFavoriteStores(data.getStores());
            }

            @Override
            public void onError(int code, String message) {
                mErrorHandler.handle(code, message);
            }
        });
    }

}
