/*
 * Server reply carrying one Theme along with the common response fields; getTheme returns null
 * when the theme key is absent.
 */
package se.melterel.goloyalcore.goplay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.responses.BasicResponse;

public class ThemeResponse extends BasicResponse {

    @SerializedName("theme")
    @Expose
    private Theme theme;

    public Theme getTheme() {
        return theme;
    }
}
