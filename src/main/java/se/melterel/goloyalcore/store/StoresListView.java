/*
 * Shows stores in either a grid or a single-column list, chosen once in the constructor from the
 * core properties, and forwards taps to a StoresView.OnStoreClickListener. The view owns one
 * mutable list that its StoresAdapter also holds. init refills that list in place and notifies the
 * adapter, and applyFilter hands the query to the adapter's filter. Only one of mGridView and
 * mListView is set, depending on the mode.
 */
package se.melterel.goloyalcore.store;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Store;

public class StoresListView extends LinearLayout implements StoresView {

    private final static String TAG = StoresListView.class.getSimpleName();
    private List<Store> mStores;
    private StoresAdapter mAdapter;
    private StoresView.OnStoreClickListener mClickListener;
    private GridView mGridView;
    private ListView mListView;

    public StoresListView(Context context) {
        this(context, null);
    }

    public StoresListView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StoresListView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The mode is read only here, so changing the property later does not switch an existing
        // view.
        boolean isGrid = GoLoyalCore.getInstance().getProperties().isStoresListGridMode();

        if (isGrid) {
            LayoutInflater.from(context).inflate(R.layout.stores_grid_view, this);
            mGridView = (GridView) findViewById(R.id.stores_grid);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The position is in the adapter's displayed set, so after filtering it maps
                    // to the filtered store; stores without an id, and taps with no listener set,
                    // are ignored.
                    Store store = mAdapter.getItem(i);
                    if (store != null && store.getId() != null && mClickListener != null) {
                        mClickListener.onStoreClick(store);
                    }
                }
            });
        } else {
            LayoutInflater.from(context).inflate(R.layout.stores_list_view, this);
            mListView = (ListView) findViewById(R.id.stores_list);

            mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Store store = mAdapter.getItem(i);
                    if (store != null && store.getId() != null && mClickListener != null) {
                        mClickListener.onStoreClick(store);
                    }
                }
            });
        }

        // The empty list is created before the adapter so that the adapter and init work on the
        // same list object.
        if (mStores == null) {
            mStores = new ArrayList<>();
        }

        if (isGrid) {
            // Grid and list use different item layouts with the same adapter class.
            mAdapter = new StoresAdapter(getContext(), mStores, R.layout.grid_item_store);
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter = new StoresAdapter(getContext(), mStores, R.layout.list_item_store);
            mListView.setAdapter(mAdapter);
        }
    }

    public void init(List<Store> storeList) {
        // Refilled in place rather than reassigned, because the adapter keeps a reference to this
        // exact list; the elements are copied in, so the caller's list is left untouched.
        mStores.clear();
        mStores.addAll(storeList);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void applyFilter(String text) {
        // Filtering is asynchronous; the adapter publishes the result and refreshes the rows later
        // on the UI thread.
        mAdapter.getFilter().filter(text);
    }

    @Override
    public void setOnStoreClickListener(StoresView.OnStoreClickListener listener) {
        // Only one listener is kept: a new one replaces the old, and null stops click forwarding.
        mClickListener = listener;
    }
}
