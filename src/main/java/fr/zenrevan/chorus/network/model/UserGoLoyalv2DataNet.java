/*
 * Login and password pair nested in UserGoLoyalv2Net, returned as received.
 */
package fr.zenrevan.chorus.network.model;

public class UserGoLoyalv2DataNet {
    private String login;
    private String pwd;

    public String getLogin() {
        return login;
    }

    public String getPwd() {
        return pwd;
    }
}
