/*
 * Login reply body carrying the session token, user id and creation email, read from snake_case
 * JSON keys.
 */
package fr.zenrevan.chorus.network.model;

public class LoginNet extends BaseResponseModel {
    private String token;
    private String user_id;
    private String creation_email;

    public String getToken() {
        return token;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getCreation_email() {
        return creation_email;
    }
}
