/*
 * Checked exception for a server-side failure; the no-argument form supplies a fixed default
 * message.
 */
package fr.zenrevan.chorus.network.exceptions;

public class InternalServerErrorException extends Exception{
    public InternalServerErrorException() {
        super("Internal server error");
    }

    public InternalServerErrorException(String detailMessage) {
        super(detailMessage);
    }
}
