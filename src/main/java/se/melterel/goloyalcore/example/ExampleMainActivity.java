package se.melterel.goloyalcore.example;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.BaseMainActivity;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.tutorial.TutorialActivity;
import se.melterel.goloyalcore.tutorial.TutorialPage;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.Preferences;
import se.melterel.goloyalcore.utils.Properties;

/**
 * Example host of the loyalty library: the smallest BaseMainActivity subclass. It initialises the
 * core against the GoLoyalAPIBaseURL / GoLoyalAPIKey strings, opens a pending deep link or the
 * offers list, and applies each fragment's FragmentProperties to the top banner and tutorial button (the
 * detail fragments show their favourite button themselves).
 */
public class ExampleMainActivity extends BaseMainActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (GoLoyalCore.getInstance().getWebApi() == null) {
            init(getApplicationContext());
        }
        super.onCreate(savedInstanceState);
        setupToolbar(null);
        setupTopBanner();
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                notifyFragmentChanged();
            }
        });
        if (!getIntent().getBooleanExtra(ARG_SKIP_TUTORIAL_CHECK, false) && !Preferences.getTutorialShown()) {
            launchTutorialActivity(false);
            finish();
            return;
        }
        // A login saved by LoginActivity is taken up again.
        if (mGoLoyalCore.getSessionId().isEmpty() && !Preferences.getUserSessionId().isEmpty()) {
            mGoLoyalCore.setSessionId(Preferences.getUserSessionId());
            mGoLoyalCore.setUserLoggedIn(true);
        }
        getSessionId();
    }

    /** The saved login is dropped too, so that the next start stays logged out. */
    @Override
    public void logOut() {
        Preferences.setUserSessionId("");
        super.logOut();
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyFragmentChanged();
    }

    /** What a host does once, as its application starts: the core against the loyalty API, with its own properties. */
    public static void init(Context context) {
        GoLoyalCore.getInstance().init(context, context.getString(R.string.GoLoyalAPIBaseURL),
                context.getString(R.string.GoLoyalAPIKey), "5.2.4", ExampleMainActivity.class, false,
                new Properties(), null, null);
        // The first screen shows the top banner and the tutorial button.
        OffersFragment.setFragmentProperties(new FragmentProperties(true, true, false, true));
    }

    @Override
    public void sessionIdLoaded() {
        getFavorites();
        if (getDeepLinkIntent() != null) {
            startActivity(getDeepLinkIntent());
            removeDeepLinkIntent();
        }
        if (getDeepLinkFragment() != null) {
            setFragment(getDeepLinkFragment(), false);
            removeDeepLinkFragment();
        } else {
            navigateToFirstItem(false);
        }
    }

    @Override
    public void setFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.replace(R.id.content_main, fragment);
        transaction.commit();
        getSupportFragmentManager().executePendingTransactions();
        notifyFragmentChanged();
    }

    @Override
    public void notifyFragmentChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_main);
        if (fragment instanceof BaseFragment) {
            FragmentProperties properties = ((BaseFragment) fragment).getFragmentProperties();
            showTopBanner(properties.getShowTopBanner());
            showTutorialButton(properties.getShowTutorialButton());
            getTodayHoursData();
        }
    }

    @Override
    public void navigateToFirstItem(boolean addToBackStack) {
        setFragment(OffersFragment.newInstance(), addToBackStack);
    }

    @Override
    protected void launchTutorialActivity(boolean showSkipPage) {
        ArrayList<TutorialPage> pages = new ArrayList<>();
        pages.add(new TutorialPage(getString(R.string.app_name), getString(R.string.goloyal_layout_tutorial_button),
                getString(R.string.generic_ok)));
        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra(TutorialActivity.ARG_TUTORIAL_PAGES, pages);
        intent.putExtra(TutorialActivity.ARG_CANCEL_BACK_BUTTON, showSkipPage);
        startActivity(intent);
    }
}
