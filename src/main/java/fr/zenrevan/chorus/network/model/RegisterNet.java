/*
 * Registration reply body carrying the new user id and session token.
 */
package fr.zenrevan.chorus.network.model;

public class RegisterNet extends BaseResponseModel {
    private String user_id;
    private String token;

    public String getUser_id() {
        return user_id;
    }

    public String getToken() {
        return token;
    }
}
