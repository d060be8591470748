/*
 * Supplies store rows for a list or grid, binding each store's name into a reused item view, plus
 * its image when it has one. The adapter holds two references. mOriginalValues is the full set
 * that filtering searches, and mDisplayedValues is the set that counts, items and rows are read
 * from. Both start as the very list passed in, so a caller that edits that list in place and then
 * calls notifyDataSetChanged changes what is shown. The filter swaps mDisplayedValues for a
 * matching subset and refreshes the rows.
 */
package se.melterel.goloyalcore.store;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Store;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class StoresAdapter extends ArrayAdapter<Store> implements Filterable {
    public static final String TAG = StoresAdapter.class.getSimpleName();

    private final Context mContext;
    private final int mListItemLayoutId;
    /**
     * Full data set that filtering searches; the constructor replaces this initial empty list with
     * the caller's list.
     */
    private List<Store> mOriginalValues = new ArrayList<>();
    /**
     * Set currently shown; getCount, getItem and getView all index into it, so positions refer to
     * the filtered view rather than the full list.
     */
    private List<Store> mDisplayedValues = new ArrayList<>();

    public StoresAdapter(final Context context, List<Store> objects, int listItemLayoutId) {
        super(context, listItemLayoutId, objects);
        this.mContext = context;
        this.mOriginalValues = objects;
        this.mDisplayedValues = objects;
        this.mListItemLayoutId = listItemLayoutId;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        StoreHolder holder;
        View view;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are looked up once and cached in a StoreHolder tag; recycled rows reuse that
        // holder and skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mListItemLayoutId, parent, false);
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_store, parent, false);
            }
            holder = new StoreHolder();
            holder.title = (TextView) view.findViewById(R.id.store_list_item_title);
            holder.image = (ImageView) view.findViewById(R.id.store_list_item_image);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (StoreHolder) view.getTag();
        }

        Store store = mDisplayedValues.get(position);
        holder.title.setText(store.getName());

        // Clears whatever image a recycled row last showed, so a store without an image URL does
        // not keep displaying a previous store's picture.
        holder.image.setImageResource(0);
        String imageUrl = store.getImage();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            GlideImageLoader.load(mContext, imageUrl, holder.image);
        }

        return view;
    }

    @Override
    public int getCount() {
        return mDisplayedValues != null ? mDisplayedValues.size() : 0;
    }

    @Override
    public Store getItem(int position) {
        return mDisplayedValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the filter changes the displayed set and
        // cannot identify a store across filtering.
        return position;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Called by Android's Filter on the UI thread after performFiltering; replacing
                // the displayed list reference is what makes getCount and getView reflect the
                // result.
                mDisplayedValues = (List<Store>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Android's Filter calls this on a worker thread, so it only builds a result and
                // leaves the change of mDisplayedValues to publishResults.
                FilterResults results = new FilterResults();
                ArrayList<Store> FilteredArrayNames = new ArrayList<>();

                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(mDisplayedValues); // saves the original data in mOriginalValues
                }

                /********
                 *
                 *  If constraint(CharSequence that is received) is null or empty returns the mOriginalValues(Original) values
                 *  else does the Filtering and returns FilteredArrayNames(Filtered)
                 *
                 ********/
                if (constraint == null || constraint.length() == 0) {

                    // set the Original result to return
                    results.count = mOriginalValues.size();
                    // A null or empty query returns the full original list itself, so clearing the
                    // search restores every store.
                    results.values = mOriginalValues;
                } else {
                    // Matching is a case-insensitive substring test on the name: the query "Corn"
                    // becomes "corn" and keeps a store named "Book Corner" because "book corner"
                    // contains it, while "Shoe Shop" is left out.
                    constraint = constraint.toString().toLowerCase();

                    for (int i = 0; i < mOriginalValues.size(); i++) {

                        // Filters the name by the query
                        if (mOriginalValues.get(i).getName().toLowerCase().contains(constraint.toString())) {
                            FilteredArrayNames.add(mOriginalValues.get(i));
                        }
                    }

                    results.count = FilteredArrayNames.size();
                    results.values = FilteredArrayNames;
                }
                return results;
            }
        };
    }

    /**
     * Attached to each row view through setTag so getView reaches the title and image views
     * without searching the layout again.
     */
    static class StoreHolder {
        TextView title;
        ImageView image;
    }
}
