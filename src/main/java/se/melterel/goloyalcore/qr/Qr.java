/*
 * Holds one parsed scan result: the numeric store id and the code from the scanned string, plus
 * the Store attached after it is fetched. It is Serializable so it can travel as a result extra.
 */
package se.melterel.goloyalcore.qr;

import java.io.Serializable;

import se.melterel.goloyalcore.models.Store;

public class Qr implements Serializable {

    private int mStoreId;
    private String mCode;

    private Store mStore;

    public Qr(int storeId, String code) {
        mStoreId = storeId;
        mCode = code;
    }

    public int getStoreId() {
        return mStoreId;
    }

    public void setStoreId(int storeId) {
        mStoreId = storeId;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public Store getStore() {
        return mStore;
    }

    public void setStore(Store store) {
        mStore = store;
    }
}
