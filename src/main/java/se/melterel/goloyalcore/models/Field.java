package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A profile field: name is the profile JSON name ("optin-..." for opt-ins).
 */
public class Field {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("required")
    @Expose
    private boolean required;

    public String getName() {
        return name;
    }

    public boolean getRequired() {
        return required;
    }
}
