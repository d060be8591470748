/*
 * Extends BasicResponse with an html string from the html key, returned exactly as received.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class HoursResponse extends BasicResponse {

    @SerializedName("html")
    @Expose
    private String html;

    public String getHtml() {
        return html;
    }
}
