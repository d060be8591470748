/*
 * Supplies a subject, a body and a link URL as strings for sharing.
 */
package fr.zenrevan.chorus.interfaces;

public interface Sharable {

    String getSubject();

    String getBody();

    String getLinkUrl();
}
