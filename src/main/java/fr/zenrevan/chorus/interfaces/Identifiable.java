/*
 * A contract for objects that expose an integer id through getId.
 */
package fr.zenrevan.chorus.interfaces;

public interface Identifiable {

    int getId();
}
