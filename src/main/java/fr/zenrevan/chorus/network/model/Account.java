package fr.zenrevan.chorus.network.model;

/**
 * Result of a login: the status of the reply, the session token and, for a Facebook login that
 * needs an account, the email to create it with.
 */
public class Account {
    private ResponseStatus status;
    private String token;
    private String userId;
    private String creationEmail;

    public static Account map(LoginNet net) {
        Account account = new Account();
        account.status = net.getResponseStatus();
        account.token = net.getToken();
        account.userId = net.getUser_id();
        account.creationEmail = net.getCreation_email();
        return account;
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public String getToken() {
        return token;
    }

    public String getCreationEmail() {
        return creationEmail;
    }
}
