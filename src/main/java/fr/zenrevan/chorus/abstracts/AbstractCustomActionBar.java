/*
 * Base description of a custom action bar. It holds which buttons to show, a search hint and a
 * title, plus a local flag for whether the drawer menu is open, and offers empty search and back
 * hooks for subclasses to override.
 */
package fr.zenrevan.chorus.abstracts;

import fr.zenrevan.chorus.fragments.NavigationDrawerFragment;

public abstract class AbstractCustomActionBar{
	
	public boolean homeButtonEnabled;
	public boolean backButtonEnabled;
	public boolean searchButtonEnabled;
	public String hint;
	public String title;
	
	private boolean isMenuOpened = false;
	
	private static final String TAG = AbstractCustomActionBar.class.getSimpleName();

	public AbstractCustomActionBar(boolean homeButtonEnabled, boolean backButtonEnabled, final String hint, final String title) {
		this.homeButtonEnabled = homeButtonEnabled;
		this.backButtonEnabled = backButtonEnabled;
		// Search is enabled exactly when a hint is given; a null hint turns it off.
		this.searchButtonEnabled = hint != null;
		this.hint = hint;
		this.title = title;
	}
	
	/**
	 * Flips only the local flag without touching the drawer, so the flag can drift from the real
	 * drawer state until isMenuOpen resyncs it.
	 */
	public void toggleMenu() {
		isMenuOpened = !isMenuOpened;
	}
	
	/**
	 * Copies the drawer's actual state into the local flag, so later isMenuInOpenState calls match
	 * the drawer again.
	 */
	public boolean isMenuOpen(final NavigationDrawerFragment navigationDrawerFragment) {
		isMenuOpened = navigationDrawerFragment.isDrawerOpen();
		return navigationDrawerFragment.isDrawerOpen();
	}
	public boolean isMenuInOpenState() {
		return isMenuOpened;
	}
	
	public void openSearch() {
	}
	
	public void closeSearch() {
	}
	
	public void searchQueryChanged(final String query, final boolean submitted) {
	}
	
	public void goBack() {
	}
	
}
