/*
 * A tab contract with a single onActive callback that takes no arguments.
 */
package fr.zenrevan.chorus.interfaces;

public interface ITab {
    void onActive();
}
