/*
 * Holds four display flags for a fragment, all given together in the constructor and each changed
 * alone through its setter. No logic ties the flags together, and each getter returns the last
 * value stored.
 */
package se.melterel.goloyalcore.utils;

public class FragmentProperties {
    private boolean mShowTopBanner;
    private boolean mShowTutorialButton;
    /**
     * Stored in the hide sense, unlike the three show flags, so true means the favorites button is
     * hidden.
     */
    private boolean mHideFavoritesButton;
    private boolean mShowToolbarOptionsMenu;

    public FragmentProperties(boolean showTopBanner, boolean showTutorialButton, boolean hideFavoritesButton, boolean showToolbarOptionsMenu) {
        mShowTopBanner = showTopBanner;
        mShowTutorialButton = showTutorialButton;
        mHideFavoritesButton = hideFavoritesButton;
        mShowToolbarOptionsMenu = showToolbarOptionsMenu;
    }

    public boolean getShowTopBanner() {
        return mShowTopBanner;
    }

    public void setShowTopBanner(boolean showTopBanner) {
        mShowTopBanner = showTopBanner;
    }

    public boolean getShowTutorialButton() {
        return mShowTutorialButton;
    }

    public void setShowTutorialButton(boolean showTutorialButton) {
        mShowTutorialButton = showTutorialButton;
    }

    public boolean getShowToolbarOptionsMenu() {
        return mShowToolbarOptionsMenu;
    }

    public void setShowToolbarOptionsMenu(boolean showToolbarOptionsMenu) {
        mShowToolbarOptionsMenu = showToolbarOptionsMenu;
    }

    public boolean getHideFavoritesButton() {
        return mHideFavoritesButton;
    }

    /**
     * The value goes straight into mHideFavoritesButton, whatever the parameter is called.
     */
    public void setHideFavoritesButton(boolean hideFavoritesVisible) {
        mHideFavoritesButton = hideFavoritesVisible;
    }
}
