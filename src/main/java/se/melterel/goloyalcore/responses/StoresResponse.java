/*
 * Extends BasicResponse with the Store list read from the stores key; getStores returns null when
 * the reply lacks that key.
 */
package se.melterel.goloyalcore.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import se.melterel.goloyalcore.models.Store;

public class StoresResponse extends BasicResponse {

    @SerializedName("stores")
    @Expose
    private List<Store> stores;

    public List<Store> getStores() {
        return stores;
    }
}
