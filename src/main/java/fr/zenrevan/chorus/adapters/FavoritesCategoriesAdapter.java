/*
 * Feeds a list of favourite categories where row 0 is a fixed legend and each later row is one
 * category with a heart, filled when the category is already chosen. updateContentFromPreference
 * builds the rows from the stored center's favorite tags, marking a tag chosen when any favourite
 * shop picked by the given indices is bound to it, then replaces the list and refreshes the view.
 * getView splits on position: row 0 goes to getViewlegende, and every other row goes to
 * getViewList with position minus one, which indexes the category list.
 */
package fr.zenrevan.chorus.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wnafee.vector.compat.VectorDrawable;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.Center;
import fr.zenrevan.chorus.model.light.ShopLight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FavoritesCategoriesAdapter extends BaseAdapter {

    private static final String TAG = FavoritesCategoriesAdapter.class.getSimpleName();
    private List<FavoritesCategoriesAdapterData> mList = new ArrayList<FavoritesCategoriesAdapterData>();
    private Context mContext;

    public FavoritesCategoriesAdapter(Context mContext) {
        super();
        this.mContext = mContext;
    }

    /**
     * One category row: legende is the shown label, id the tag key as a string, isChecked whether
     * a favourite shop is bound to it.
     */
    public class FavoritesCategoriesAdapterData {
        public String legende;
        public String id;
        public boolean isChecked;
    }

    public void updateContentFromPreference(List<Integer> indexFavoriteShop) {
            Center center = SharedPreferencesStorage.getCenter();
        // With no center or no tags the method returns early and the current rows stay as they
        // are.
        if(center == null || center.getFavoriteTags() == null){
            return;
        }
            List<ShopLight> shops = new ArrayList<>();
            SharedPreferencesStorage.getFavoriteShops(shops, indexFavoriteShop);

            List<FavoritesCategoriesAdapterData> tmp = new ArrayList<>();
            for (Map.Entry<String, String> entry : center.getFavoriteTags().entrySet()) {
                FavoritesCategoriesAdapterData data = new FavoritesCategoriesAdapterData();
                // Tag keys must be numeric strings, or parseInt throws NumberFormatException. The
                // key is compared as an int with each shop's bound category ids, e.g. key "12" is
                // chosen if any shop's array holds 12.
                Integer key = Integer.parseInt(entry.getKey());
                String value = entry.getValue();
                boolean isSelected = false;
                for (ShopLight shopLight : shops){
                    Integer[] idBoundedFavoriteCategories = shopLight.getBoundedFavoriteCategoriesIdsArray();
                    if(idBoundedFavoriteCategories != null) {
                        for (Integer k : idBoundedFavoriteCategories) {
                            if (k.intValue() == key.intValue()) {
                                isSelected = true;
                                // break only ends the scan of this shop's ids; later shops are
                                // still scanned, which cannot turn isSelected back to false.
                                break;
                            }
                        }
                    }
                }
                data.isChecked = isSelected;
                data.id = entry.getKey();
                data.legende = value;
                tmp.add(data);
            }

            // Rows are built in a temporary list first and swapped in together, in the order the
            // tag map iterates.
            mList.clear();
            mList.addAll(tmp);
            notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        // The extra one is the legend row at position 0.
        return ((mList != null) ? mList.size() : 0) + 1 ;
    }

    @Override
    public FavoritesCategoriesAdapterData getItem(int position) {
        // Takes an index into mList, not the adapter position; getViewList passes position minus
        // one.
        return (mList != null) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep the legend and category layouts from being recycled into each other.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(position == 0){
            return getViewlegende(convertView, parent);
        }else{
            return getViewList(position - 1, convertView, parent);
        }
    }

    private View getViewlegende(View convertView, ViewGroup parent){
        if (convertView == null) {
            final Context ctx = App.getAppContext();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.layout_cell_favorites_categories_legende, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
        textView.setText(App.getAppContext().getString(R.string.nd_select_brands));
        return convertView;
    }

    private View getViewList(int position, View convertView, ViewGroup parent){
        if (convertView == null) {
            final Context ctx = App.getAppContext();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.layout_cell_favorites_categories, parent, false);
        }

        FavoritesCategoriesAdapterData data = getItem(position);
        TextView textView = (TextView) convertView.findViewById(R.id.text_view);
        textView.setText(data.legende);

        ImageView coeur = (ImageView) convertView.findViewById(R.id.image_view);
        if (data.isChecked) {
            // Only reached for checked rows, which exist only after a run that found a non-null
            // center.
            textView.setTextColor(SharedPreferencesStorage.getCenter().getMainColor());
            Drawable drawable = VectorDrawable.getDrawable(mContext, R.drawable.ic_heart_fill);
            drawable.setColorFilter(new PorterDuffColorFilter(SharedPreferencesStorage.getCenter().getMainColor(),
                    PorterDuff.Mode.SRC_IN));
            coeur.setImageDrawable(drawable);
        } else {
            textView.setTextColor(ContextCompat.getColor(mContext,R.color.dark_gray));
            Drawable drawable = VectorDrawable.getDrawable(mContext, R.drawable.ic_heart_border);
            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.dark_gray),
                    PorterDuff.Mode.SRC_IN));
            coeur.setImageDrawable(drawable);
        }

        // The tag holds the category key string rather than a holder, since this cell looks up its
        // views on every bind.
        convertView.setTag(data.id);

        return convertView;
    }
}
