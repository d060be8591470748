/*
 * Implemented by screens that supply their own AbstractCustomActionBar description.
 */
package fr.zenrevan.chorus.abstracts;

public interface CustomActionBar {
	public AbstractCustomActionBar createCustomActionBar();
}
