/*
 * Gson login request body that holds either a guid or a username and password pair.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LoginBody {
    @SerializedName("guid")
    @Expose
    private String guid;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("password")
    @Expose
    private String password;

    /**
     * Login by guid. username and password stay null, so Gson's default null handling drops them
     * from the JSON.
     */
    public LoginBody(String guid) {
        this.guid = guid;
    }

    /**
     * Login by credentials. guid stays null and is left out of the JSON.
     */
    public LoginBody(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getGuid() {
        return guid;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
