/*
 * Binds a list of catalog entries into list cells, each showing an optional checkbox, an image
 * loaded by URL, a title and a validity date. getView inflates a cell once, keeps its child views
 * in a ViewHolder on the view's tag, and fillCell resets every field on each bind so a recycled
 * cell never keeps an earlier row's content. getCount also shows or hides the separately supplied
 * map layout, depending on whether any custom course shops are stored.
 */
package fr.zenrevan.chorus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.ShopLight;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CatalogAdapter extends BaseAdapter {

    // LISTS
    private List<CatalogLight> mCatalogsList;

    /**
     * Only switches the checkbox's visibility in fillCell, so a change shows on cells bound after
     * it.
     */
    private boolean mMultipleItemSelectionEnabled;

    /**
     * May be null, in which case getCount leaves every visibility as it is.
     */
    private View mLayoutTextViewMap;

    public CatalogAdapter() {
    }

    public CatalogAdapter(final List<CatalogLight> catalogsList, final View pLayoutTextViewMap) {
        this.mCatalogsList = catalogsList;
        mLayoutTextViewMap = pLayoutTextViewMap;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mCatalogsList != null) {
            count += mCatalogsList.size();
        }
        // Each count query also sets the map layout: it is shown when SharedPreferencesStorage
        // puts at least one custom course shop into the fresh list, and set to GONE when it puts
        // none.
        if (mLayoutTextViewMap != null) {
            final List<ShopLight> shops = new ArrayList<>();
            SharedPreferencesStorage.getCustomCourseShops(shops);
            final int display = shops.size() == 0 ? View.GONE : View.VISIBLE;
            mLayoutTextViewMap.setVisibility(display);
        }
        return count;
    }

    @Override
    public CatalogLight getItem(int position) {
        // Returns null when no list is set; with a list, an out-of-range position throws.
        return (mCatalogsList != null) ? mCatalogsList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    // GET View
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            final Context ctx = App.getAppContext();
            holder = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(fr.zenrevan.chorus.R.layout.layout_cell_catalog, parent, false);
            // The checkbox is looked up by the platform id text1 and kept as a plain View, because
            // only its visibility is ever changed.
            holder.mCheckBox = convertView.findViewById(android.R.id.text1);
            holder.mImageView = (ImageView) convertView.findViewById(fr.zenrevan.chorus.R.id.image_view);
            holder.mTextViewTitle = (TextView) convertView.findViewById(fr.zenrevan.chorus.R.id.text_view_title);
            holder.mTextViewDate = (TextView) convertView.findViewById(fr.zenrevan.chorus.R.id.text_view_date);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        fillCell(holder, getItem(position));
        return convertView;
    }

    public void setCatalogsList(List<CatalogLight> pCatalogsList) {
        this.mCatalogsList = pCatalogsList;
    }

    public void setMultipleItemSelectionEnabled(boolean pMultipleItemSelectionEnabled) {
        this.mMultipleItemSelectionEnabled = pMultipleItemSelectionEnabled;
    }


    private void fillCell(ViewHolder pViewHolder, CatalogLight pCatalogLight) {
        pViewHolder.mCheckBox.setVisibility(mMultipleItemSelectionEnabled ? View.VISIBLE : View.GONE);
        // Cleared to transparent first so a recycled cell does not show the previous row's image
        // while the new one loads, or at all when the new URL is blank.
        pViewHolder.mImageView.setImageResource(android.R.color.transparent);
        if (StringUtils.isNotBlank(pCatalogLight.getImageUrl())) {
            ImageLoader.getInstance().displayImage(pCatalogLight.getImageUrl(), pViewHolder.mImageView);
        }
        // A blank title or date hides its TextView with GONE, so the row collapses instead of
        // leaving an empty gap.
        if (StringUtils.isNotBlank(pCatalogLight.getTitle())) {
            pViewHolder.mTextViewTitle.setText(pCatalogLight.getTitle());
            pViewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
        } else {
            pViewHolder.mTextViewTitle.setVisibility(View.GONE);
        }
        if (StringUtils.isNotBlank(pCatalogLight.getValidityDate())) {
            pViewHolder.mTextViewDate.setText(pCatalogLight.getValidityDate());
            pViewHolder.mTextViewDate.setVisibility(View.VISIBLE);
        } else {
            pViewHolder.mTextViewDate.setVisibility(View.GONE);
        }
    }


    // VIEW HOLDER
    private static class ViewHolder {
        View mCheckBox;
        ImageView mImageView;
        TextView mTextViewTitle;
        TextView mTextViewDate;
    }


}
