/*
 * Server reply carrying the customer's history events in the order received; getEvents returns
 * null, not an empty list, when the events key is absent.
 */
package se.melterel.goloyalcore.goplay.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.responses.BasicResponse;

public class HistoryResponse extends BasicResponse {

    @SerializedName("events")
    @Expose
    private List<HistoryEvent> events;

    public List<HistoryEvent> getEvents() {
        return events;
    }
}
