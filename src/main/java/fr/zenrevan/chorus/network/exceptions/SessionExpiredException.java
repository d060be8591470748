/*
 * Checked exception for an expired session, carrying either a default message or one supplied by
 * the caller.
 */
package fr.zenrevan.chorus.network.exceptions;

public class SessionExpiredException extends Exception{
    public SessionExpiredException() {
        super("Session expired");
    }

    public SessionExpiredException(String message) {
        super(message);
    }
}
