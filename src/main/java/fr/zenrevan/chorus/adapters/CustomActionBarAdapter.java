/*
 * Drives a custom action bar layout from an AbstractCustomActionBar configuration: a title, a menu
 * or back button, and a search view that switches the bar between a normal and a search state.
 * apply must run first with a non-null configuration, because initView inflates the layout and
 * looks up every view that setUpView, updateTitle and updateConfig later use. setUpView sets
 * visibilities and wires listeners that call back into the configuration. openSearch and
 * closeSearch flip the shared isSearchOpen flag, swap which buttons show, re-anchor the right
 * container and notify the configuration.
 */
package fr.zenrevan.chorus.adapters;

import android.app.ActionBar;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractCustomActionBar;
import fr.zenrevan.chorus.views.CustomSearchView;

public class CustomActionBarAdapter {

    private final static String TAG = "ACTION_BAR_ADAPTER";
    /**
     * Keeps search mode from being entered or left twice: the query listener and the
     * back-from-search button check it before acting.
     */
    private boolean isSearchOpen = false;

    private ActionBar actionBar;
    private TextView title;
    private ImageView menuButton;
    private CustomSearchView searchButton;
    private ImageView backButton;
    private ImageView backFromSearchButton;
    private LinearLayout rightContainer;
    private ImageView closeButton;
    private AbstractCustomActionBar configuration;

    public CustomActionBarAdapter(ActionBar actionBar, AbstractCustomActionBar pConfiguration) {
        this.actionBar = actionBar;
        this.configuration = pConfiguration;
    }

    public void apply() {
        if (configuration != null) {
            initView();
            setUpView(configuration);
        }
    }

    public void updateTitle(String pTitle) {
        title.setText(pTitle);
    }

    private void setUpView(final AbstractCustomActionBar config) {
        title.setText(config.title);
        // Home wins when both are set: with home and back both true, back becomes false here, so
        // the next line sees false and home stays true.
        if (config.homeButtonEnabled) config.backButtonEnabled = false;
        if (config.backButtonEnabled) config.homeButtonEnabled = false;
        // Disabled buttons get null so setVisibility makes them GONE and they take no space;
        // searchButtonEnabled false instead gives INVISIBLE, which keeps the space.
        setVisibility(menuButton, config.homeButtonEnabled ? true : null);
        setVisibility(searchButton, config.searchButtonEnabled);
        setVisibility(backButton, config.backButtonEnabled ? true : null);
        // event
        if (config.homeButtonEnabled) {
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    config.toggleMenu();
                }
            });
        }
        if (config.searchButtonEnabled) {
            searchButton.setQueryHint(configuration.hint);
            searchButton.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String s) {
                    // Emptying the text leaves search mode and returns true without forwarding the
                    // empty query; any non-empty text enters search mode if needed and then
                    // forwards the query with flag true.
                    if (s.length() == 0) {
                        if (isSearchOpen)
                            closeSearch();
                        return true;
                    }
                    if (!isSearchOpen)
                        openSearch();
                    config.searchQueryChanged(s, true);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }
            });
            searchButton.setOnStateChangeListener(new CustomSearchView.OnSearchBarStateChange() {
                @Override
                public void onChangeState(CustomSearchView.SearchState pCurrentState, CustomSearchView.SearchState pNewState) {
                    // From OPEN, reaching NOT_EMPTY collapses the search view and leaves search
                    // mode, while any other new state enters it; from CLOSED the bar always leaves
                    // search mode.
                    switch (pCurrentState) {
                        case OPEN:
                            if (pNewState == CustomSearchView.SearchState.NOT_EMPTY) {
                                searchButton.closeSearch();
                                closeSearch();
                            } else {
                                openSearch();
                            }
                            break;
                        case CLOSED:
                            closeSearch();
                            break;
                    }
                }
            });
        }
        if (config.backButtonEnabled) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    config.goBack();
                }
            });
        }
    }

    /**
     * Uses the configuration field rather than the config argument, so it acts on whatever the
     * constructor or updateConfig last stored.
     */
    private void openSearch() {
        setVisibility(title, null);
        setVisibility(backFromSearchButton, true);

        if (configuration.homeButtonEnabled) {
            setVisibility(menuButton, null);
        } else {
            setVisibility(backButton, null);
        }
        configuration.openSearch();

        // Anchors the right container to the right of leftMarker while searching; closeSearch
        // anchors it back to rightMarker.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightContainer.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.leftMarker);
        isSearchOpen = true;
    }

    private void closeSearch() {
        setVisibility(title, true);
        setVisibility(backFromSearchButton, null);
        if (configuration.homeButtonEnabled) {
            setVisibility(menuButton, true);
        } else {
            setVisibility(backButton, true);
        }
        configuration.closeSearch();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rightContainer.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.rightMarker);
        isSearchOpen = false;
    }

    private void initView() {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.custom_action_bar);
        // setElevation exists on the platform ActionBar only from Lollipop, so older versions skip
        // it and keep their default elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        View customActionBar = actionBar.getCustomView();
        title = (TextView) customActionBar.findViewById(R.id.title);
        menuButton = (ImageView) customActionBar.findViewById(R.id.menu);
        searchButton = (CustomSearchView) customActionBar.findViewById(R.id.search);
        backButton = (ImageView) customActionBar.findViewById(R.id.back);
        backFromSearchButton = (ImageView) customActionBar.findViewById(R.id.back_from_search);
        backFromSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks do nothing outside search mode.
                if (isSearchOpen) {
                    searchButton.closeSearch();
                }
            }
        });
        rightContainer = (LinearLayout) customActionBar.findViewById(R.id.rightContainer);
    }

    /**
     * null gives GONE, true VISIBLE and false INVISIBLE, so callers choose between hiding with or
     * without keeping the view's layout space.
     */
    private void setVisibility(View view, Boolean visibility) {
        if (visibility == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Reruns only setUpView, so apply must already have created the views.
     */
    public void updateConfig(AbstractCustomActionBar pConfiguration) {
        this.configuration = pConfiguration;
        setUpView(pConfiguration);
    }
}
