/*
 * Gson request body that sends the favorite store, offer and voucher ids as three JSON arrays.
 */
package se.melterel.goloyalcore.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FavoritesBody {

    @SerializedName("store_ids")
    @Expose
    private ArrayList<Integer> storeIds;

    @SerializedName("offer_ids")
    @Expose
    private ArrayList<Integer> offerIds;

    @SerializedName("voucher_ids")
    @Expose
    private ArrayList<Integer> voucherIds;

    /**
     * The lists are stored by reference, so changes the caller makes before serialization show up
     * in the JSON. A null list is omitted under Gson's default settings.
     */
    public FavoritesBody(ArrayList<Integer> stores, ArrayList<Integer> offers, ArrayList<Integer> vouchers) {
        storeIds = stores;
        offerIds = offers;
        voucherIds = vouchers;
    }
}
