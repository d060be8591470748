/*
 * Implemented by types to name the JSON members that CollectionAdapter removes when they arrive as
 * arrays.
 */
package fr.zenrevan.chorus.network.model;

public interface WrongElement {

    String[] getElementName();
}
