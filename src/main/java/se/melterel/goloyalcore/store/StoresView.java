/*
 * Contract for store views that can be filtered by a text query and report store clicks.
 */
package se.melterel.goloyalcore.store;

import se.melterel.goloyalcore.models.Store;

public interface StoresView {

    void applyFilter(String query);

    void setOnStoreClickListener(OnStoreClickListener listener);

    interface OnStoreClickListener {
        void onStoreClick(Store store);
    }
}
