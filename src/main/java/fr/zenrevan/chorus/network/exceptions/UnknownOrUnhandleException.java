package fr.zenrevan.chorus.network.exceptions;

/**
 * Network exception thrown when we don't know or haven't handle the error
 */
public class UnknownOrUnhandleException extends Exception {
    /**
     * Leaves the message null, unlike the other network exceptions, which set a default text.
     */
    public UnknownOrUnhandleException() {

    }

    public UnknownOrUnhandleException(String message) {
        super(message);
    }
}
