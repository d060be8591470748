/*
 * Shows the shops of one favourite category as a grid of logos with hearts, lets the user toggle
 * each shop and reports the result. updateContentFromPreferences must run before clicks or
 * queries, because it creates mList; it keeps shops bound to the category id given at construction
 * that have a logo, marks those whose favourite ids appear in the user's preferences, records
 * those ids in mInitList and sorts the grid. onItemClick toggles a row's isChecked and repaints
 * only that cell. getPickedShopsPreferences and getShopsChanges then read isChecked, and the
 * latter compares it with mInitList.
 */
package fr.zenrevan.chorus.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.wnafee.vector.compat.VectorDrawable;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.UserPreferences;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.TextFormatUtils;
import fr.zenrevan.chorus.views.SquareFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FavoritesShopsGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static final String TAG = FavoritesShopsGridAdapter.class.getSimpleName();
    private List<FavoritesShopsGridAdapterData> mList;
    /**
     * Ids already chosen at load time: only the favourite ids of each shop that appear in the user
     * preferences, not all of its ids.
     */
    private List<Integer> mInitList = new ArrayList<>();
    /**
     * Parsed with Integer.parseInt during updateContentFromPreferences, so it must be a numeric
     * string.
     */
    private String mCatId;
    private Context mContext;

    public FavoritesShopsGridAdapter(String id, Context context) {
        super();
        mCatId = id;
        mContext = context;

    }

    public class FavoritesShopsGridAdapterData {
        public String image;
        public String legende;
        public int priority;
        public boolean isChecked;
        public Integer[] favoriteIds;

    }

    @Override
    public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
        // Flips the flag and repaints the clicked cell's heart through its ViewHolder instead of
        // rebinding the whole grid; both branches set the same white background.
        mList.get(pPosition).isChecked = !mList.get(pPosition).isChecked;
        if (mList.get(pPosition).isChecked) {
            Drawable drawable = VectorDrawable.getDrawable(mContext, R.drawable.ic_heart_fill);
            drawable.setColorFilter(new PorterDuffColorFilter(SharedPreferencesStorage.getCenter().getMainColor(),
                    PorterDuff.Mode.SRC_IN));
            ((ViewHolder) pView.getTag()).mCoeur.setImageDrawable(drawable);
            ((ViewHolder) pView.getTag()).mImageView.setBackgroundColor(Color.WHITE);
        } else {
            Drawable drawable = VectorDrawable.getDrawable(mContext, R.drawable.ic_heart_border);
            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.dark_gray),
                    PorterDuff.Mode.SRC_IN));
            ((ViewHolder) pView.getTag()).mCoeur.setImageDrawable(drawable);
            ((ViewHolder) pView.getTag()).mImageView.setBackgroundColor(Color.WHITE);
        }
        pAdapterView.invalidate();
    }

    public List<Integer> getPickedShopsPreferences() {
        List<Integer> picked = new ArrayList<>();
        for (FavoritesShopsGridAdapterData favoritesShopsGridAdapterData : mList){
            // Order matters: a checked row adds each of its ids and an unchecked row removes one
            // earlier occurrence of each, via remove(Object) since the ids are Integer. With A
            // checked {3,5} then B unchecked {5} the result is [3]; with B first, remove finds
            // nothing and the result is [3,5].
            for(int j = 0 ; j < favoritesShopsGridAdapterData.favoriteIds.length; j ++){
                if(favoritesShopsGridAdapterData.isChecked) {
                    picked.add(favoritesShopsGridAdapterData.favoriteIds[j]);
                }else{
                    picked.remove(favoritesShopsGridAdapterData.favoriteIds[j]);
                }
            }
        }
        return picked;
    }

    /**
     * @return Pair(List(added), List(removed))
     */
    public Pair<List<Integer>, List<Integer>> getShopsChanges() {
        List<Integer> added = new ArrayList<>();
        List<Integer> removed = new ArrayList<>();
        for (FavoritesShopsGridAdapterData favoritesShopsGridAdapterData : mList) {
            for (int i = 0; i < favoritesShopsGridAdapterData.favoriteIds.length; i++) {
                int shopId = favoritesShopsGridAdapterData.favoriteIds[i];
                // Example: with mInitList [7] and a row {7,8}, unchecked gives removed [7], and
                // checked gives added [8] because 7 was already chosen.
                if (mInitList.contains(shopId)) {
                    if (!favoritesShopsGridAdapterData.isChecked) {
                        removed.add(shopId);
                    }
                } else {
                    if (favoritesShopsGridAdapterData.isChecked) {
                        added.add(shopId);
                    }
                }
            }
        }
        return new Pair<>(added, removed);
    }

    public void updateContentFromPreferences(UserPreferences userPreferences) {
        if (mList == null){
            mList = new ArrayList<>();
        }
        mList.clear();
        mInitList.clear();

        List<Integer> userPreference = userPreferences.getFavoriteShops();

        List<ShopLight> shops = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.DISTINCT);


        for (ShopLight shop : shops){
            Integer[] idBoundedFavoriteCategories = shop.getBoundedFavoriteCategoriesIdsArray();
            // Keeps only shops bound to this category that have a non-empty logo URL;
            // equalsIgnoreCase("") acts as an empty-string test.
            if(
                    idBoundedFavoriteCategories != null
                    && idBoundedFavoriteCategories.length > 0
                    && Arrays.asList(idBoundedFavoriteCategories).contains(Integer.parseInt(mCatId))
                    && shop.getLogoUrl() != null
                    && !shop.getLogoUrl().equalsIgnoreCase("")
            ){
                FavoritesShopsGridAdapterData data = new FavoritesShopsGridAdapterData();
                data.isChecked = false;
                // One matching id is enough to check the row, and every matching id goes into
                // mInitList.
                for(Integer favorite : shop.getBoundedFavoritesIdsArray()){
                    if(userPreference.contains(favorite)){
                        data.isChecked = true;
                        mInitList.add(favorite);
                    }
                }
                data.image = shop.getLogoUrl();
                data.priority = shop.getPriority();
                // The normalized title serves here as the sort tiebreaker.
                data.legende = TextFormatUtils.normalizeForSearch(shop.getTitle());
                data.favoriteIds = shop.getBoundedFavoritesIdsArray();
                mList.add(data);
            }
        }

        // Higher priority first, and equal priorities fall back to a case-insensitive order of
        // legende; e.g. priorities 5 and 2 put the 5 first, and two shops at 3 sort by name.
        Collections.sort(mList, (o1, o2) -> {
            if (o1.priority > o2.priority) {
                return -1;
            } else if (o1.priority < o2.priority) {
                return 1;
            } else {
                return (o1.legende.compareToIgnoreCase(o2.legende));
            }
        });
        notifyDataSetChanged();
    }

    // --- Adapter implementation

    @Override
    public int getCount() {
        // Null until the first updateContentFromPreferences, so the grid shows empty before then.
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public FavoritesShopsGridAdapterData getItem(int position) {
        return (mList != null) ? mList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // GET View
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavoritesShopsGridAdapter.ViewHolder holder;
        if (convertView == null) {
            final Context ctx = App.getAppContext();
            holder = new FavoritesShopsGridAdapter.ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.layout_grid_favorites_shops, parent, false);
            holder.mImageView = ((SquareFrameLayout) convertView.findViewById(R.id.picture));
            holder.mProgressBar = ((ProgressBar) convertView.findViewById(R.id.progress));
            holder.mCoeur = ((ImageView) convertView.findViewById(R.id.coeur));
            convertView.setTag(holder);
        } else {
            holder = (FavoritesShopsGridAdapter.ViewHolder) convertView.getTag();
        }
        fillCell(holder, getItem(position));
        return convertView;
    }

    private void fillCell(ViewHolder holder, FavoritesShopsGridAdapterData data) {

        if (data.isChecked) {
            // The background is white either way; only the heart drawable and its tint differ: the
            // filled heart takes the center's main color with SRC_IN and the outline takes dark
            // gray.
            holder.mImageView.setBackgroundColor(Color.WHITE);
            Drawable drawable = VectorDrawable.getDrawable(mContext, R.drawable.ic_heart_fill);
            drawable.setColorFilter(new PorterDuffColorFilter(SharedPreferencesStorage.getCenter().getMainColor(),
                    PorterDuff.Mode.SRC_IN));
            holder.mCoeur.setImageDrawable(drawable);
        } else {
            holder.mImageView.setBackgroundColor(Color.WHITE);
            Drawable drawable = VectorDrawable.getDrawable(mContext, R.drawable.ic_heart_border);
            drawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,R.color.dark_gray),
                    PorterDuff.Mode.SRC_IN));
            holder.mCoeur.setImageDrawable(drawable);
        }

        // The listener hides the progress bar whether loading succeeds or fails, so a logo that
        // cannot load leaves no spinner behind.
        ImageLoader.getInstance().displayImage(data.image, holder.mImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                holder.mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                holder.mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    // VIEW HOLDER
    private static class ViewHolder {
        /**
         * The image loader draws into this SquareFrameLayout rather than into an ImageView.
         */
        SquareFrameLayout mImageView;
        ImageView mCoeur;
        ProgressBar mProgressBar;
    }
}
