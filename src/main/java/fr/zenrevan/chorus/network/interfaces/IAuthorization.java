package fr.zenrevan.chorus.network.interfaces;

/**
 * Interface intended to provide something able to fetch the token in it own context
 */
public interface IAuthorization {

    /**
     * Fetch the session token
     * @return the session token, or <code>null</code> is non available
     */
    String getToken();
}
