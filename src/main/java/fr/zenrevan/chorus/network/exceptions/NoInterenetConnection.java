package fr.zenrevan.chorus.network.exceptions;

/**
 * Exception if the manager cannot reach internet
 */
public class NoInterenetConnection extends Exception {

    public NoInterenetConnection() {
        super("No internet connection");
    }

    /**
     * Replaces the default "No internet connection" message with the one given by the caller.
     */
    public NoInterenetConnection(String message) {
        super(message);
    }
}
