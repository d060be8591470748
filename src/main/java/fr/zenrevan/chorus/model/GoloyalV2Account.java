/*
 * Holds login credentials and a status code, plus an "empty" marker for a placeholder account;
 * getStatus reports ERROR_STATUS whenever the account is marked empty or the credentials are
 * incomplete.
 */
package fr.zenrevan.chorus.model;

/**
 * Business logic object for Goloyal
 */
public class GoloyalV2Account {
    private static final int ERROR_STATUS = -2;
    private int status;
    private String login;
    private String password;
    private boolean empty = false;

    public GoloyalV2Account() {
        status = ERROR_STATUS;
    }

    public int getStatus() {
        if (empty) return ERROR_STATUS;
        // Missing or blank credentials overwrite the stored status, so setting them later does not
        // bring the old status back; setStatus must be called again.
        if (login == null || password == null || login.length() <= 0 || password.length() <= 0) {
            status = ERROR_STATUS;
        }
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Clears the empty marker and returns this for chaining; status is left untouched.
     */
    public GoloyalV2Account fillUp() {
        empty = false;
        return this;
    }

    public static GoloyalV2Account empty() {
        GoloyalV2Account ret = new GoloyalV2Account();
        ret.empty = true;
        return ret;
    }

    public boolean isEmpty() {
        return empty;
    }
}
