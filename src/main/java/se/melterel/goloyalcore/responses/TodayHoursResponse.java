/*
 * Extends BasicResponse with the hours key as a plain string, returned unparsed and null when
 * absent.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TodayHoursResponse extends BasicResponse {

    @SerializedName("hours")
    @Expose
    private String hours;

    public String getHours() {
        return hours;
    }
}
