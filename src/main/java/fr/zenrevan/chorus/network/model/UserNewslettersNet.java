package fr.zenrevan.chorus.network.model;

/**
 * One newsletter the user is subscribed to (UserNet.newsletters).
 */
public class UserNewslettersNet {
    private String id;

    public boolean hasId() {
        return id != null && !id.isEmpty();
    }

    public String getId() {
        return id;
    }
}
