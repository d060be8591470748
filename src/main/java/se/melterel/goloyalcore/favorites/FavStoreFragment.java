/*
 * Shows the favourite stores handed in at creation. newInstance copies the list into the arguments
 * bundle, and onCreateView reads it back into a ListView built in code, with the list_item_store
 * row layout. A tap opens the store detail by id in place of this page. Every instance returns the
 * same static FragmentProperties, with all four flags false.
 */
package se.melterel.goloyalcore.favorites;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.store.StoreDetailFragment;
import se.melterel.goloyalcore.store.StoresAdapter;
import se.melterel.goloyalcore.utils.FragmentProperties;

/**
 * Favourites page listing the favourite stores; a tap opens the store. A null list shows an empty
 * page.
 */
public class FavStoreFragment extends BaseFragment {

    private static final String ARG_STORES = "arg_stores";

    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    public static FavStoreFragment newInstance(List<Store> stores) {
        FavStoreFragment fragment = new FavStoreFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because the bundle needs a Serializable value; a null list is
        // stored as null.
        args.putSerializable(ARG_STORES, stores == null ? null : new ArrayList<>(stores));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Store> stores = (List<Store>) getArguments().getSerializable(ARG_STORES);
        // A stored null becomes an empty list, so the adapter always has a list to show.
        if (stores == null) {
            stores = new ArrayList<>();
        }
        ListView listView = new ListView(getContext());
        final StoresAdapter adapter = new StoresAdapter(getContext(), stores, R.layout.list_item_store);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Store store = adapter.getItem(position);
                // The detail is opened by id, so a null row or a store without an id is ignored on
                // tap.
                if (store != null && store.getId() != null) {
                    replaceFragment(StoreDetailFragment.newInstance(store.getId()));
                }
            }
        });
        return listView;
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }
}
