/*
 * Hosts the favourite-shops fragment and owns the token that the screen needs. It requires a token
 * in the EXTRA_DATA extra. onCreate builds a PreferencesManager from that token and strips it from
 * the intent before the intent extras become the fragment's arguments. It then reuses a fragment
 * the fragment manager already holds or adds a new one, and routes save-button clicks to that
 * fragment. The fragment reaches the preferences manager and the button lock through the provider
 * methods, and the token survives recreation through onSaveInstanceState.
 */
package fr.zenrevan.chorus.activities.starting;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.Button;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.abstracts.CustomActionBar;
import fr.zenrevan.chorus.activities.BaseFragmentActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.fragments.ChooseFavoriteShopsFragment;
import fr.zenrevan.chorus.network.PreferencesManager;
import fr.zenrevan.chorus.network.interfaces.IPreferences;
import fr.zenrevan.chorus.network.interfaces.IPreferencesManagerProvider;
import fr.zenrevan.chorus.util.FeaturesHelper;

public class ChooseFavoritesShopsActivity extends BaseFragmentActivity implements CustomActionBar, IPreferencesManagerProvider {

    public static final String EXTRA_DATA = "tokenData";
    public static final int REQUEST_CODE = 10007;
    /**
     * Built from the token in getNecessaryData and handed out by getPreferencesManager; it is null
     * until onCreate has run that step.
     */
    private IPreferences mPreferencesManager;
    private String mToken;

    /**
     * Marks STIMSHOP as the one forbidden feature for this screen.
     */
    public FeaturesHelper.FEATURES[] forbiddenFeatures = new FeaturesHelper.FEATURES[]{
            FeaturesHelper.FEATURES.STIMSHOP
    };

    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_brand);

        // The token extra is removed once it has been read, so when the activity is recreated
        // without it, the token saved in onSaveInstanceState is put back first; otherwise
        // getNecessaryData would throw.
        if (savedInstanceState != null && !getIntent().hasExtra(EXTRA_DATA)) {
            getIntent().putExtra(EXTRA_DATA, savedInstanceState.getString(EXTRA_DATA));
        }
        getNecessaryData();

        DataHandler.getInstance().init(this);

        // After recreation the fragment manager already holds the fragment, so a second one must
        // not be added; only a new fragment gets the intent extras, which by now no longer hold
        // the token.
        ChooseFavoriteShopsFragment fragment = (ChooseFavoriteShopsFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        boolean isNewFragment = fragment == null;
        if (isNewFragment) {
            fragment = new ChooseFavoriteShopsFragment();
            fragment.setArguments(getIntent().getExtras());
        }

        // The title is the favourite-tag value keyed by the "catId" extra, cast to String.
        String message = (String) SharedPreferencesStorage.getCenter().getFavoriteTags().get(getIntent().getExtras().getString("catId"));
        if (isNewFragment) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        }
        updateTitle(message);
        mSaveButton = (Button) findViewById(R.id.save_button);
        // The fragment itself is the click listener, so the save logic lives there.
        mSaveButton.setOnClickListener(fragment);
    }

    /**
     * Throws if the token extra is absent. It then keeps the token for onSaveInstanceState and
     * removes it from the intent.
     */
    private void getNecessaryData() {
        String token = getIntent().getStringExtra(EXTRA_DATA);
        if (token == null) {
            throw new RuntimeException("Token is null! You must pass token to this activity");
        }
        mPreferencesManager = new PreferencesManager(token);
        mToken = token;
        getIntent().removeExtra(EXTRA_DATA);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_DATA, mToken);
    }


    @Override
    public AbstractCustomActionBar createCustomActionBar() {
        return new AbstractCustomActionBar(
                false, true, null, getString(R.string.nd_news)) {

            @Override
            public void goBack() {
                super.goBack();
                ChooseFavoritesShopsActivity.this.onBackPressed();
            }
        };
    }

    @Override
    public IPreferences getPreferencesManager() {
        return mPreferencesManager;
    }

    @Override
    public void lockSaveButton() {
        mSaveButton.setEnabled(false);
    }

    @Override
    public void unlockSaveButton() {
        mSaveButton.setEnabled(true);
    }
}
