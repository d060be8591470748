/*
 * Extends BasicResponse with one Store parsed from the store key; getStore returns null when it is
 * missing.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import se.melterel.goloyalcore.models.Store;

public class StoreResponse extends BasicResponse {

    @SerializedName("store")
    @Expose
    private Store store;

    public Store getStore() {
        return store;
    }
}
