/*
 * Lists good deals, one cell per deal, plus an optional settings-button row at the end when at
 * least one deal exists. getCount sets the row total, and getItemViewType and getView treat the
 * last position as the settings row whenever hasSettingButton is set. fillCell binds a recycled
 * deal cell through the ViewHolder stored in its tag. Each getCount call also shows or hides an
 * optional map view, depending on whether any custom course shops are stored. The deal list is
 * held by reference and replaced by setGoodDealsList.
 */
package fr.zenrevan.chorus.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.ShopLight;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Basic adapter to display Good Deal item
 */
public class GoodDealAdapter extends BaseAdapter {

    /**
     * Cached child views of one deal cell, stored as the cell's tag so that a recycled cell skips
     * findViewById.
     */
    private static class ViewHolder {
        View mCheckBox;
        ImageView mImageView;
        ProgressBar mProgressBar;
        TextView mTextViewTitle;
        TextView mTextViewDate;
    }

    private Context mContext;
    private List<GoodDealLight> mGoodDealsListLight;

    private View mLayoutTextViewMap;

    private LayoutInflater mInflater;
    /**
     * Read only in fillCell, so a change shows up only when cells are next bound.
     */
    private boolean mMultipleItemSelectionEnabled;
    /**
     * Public and boxed, and unboxed on every getCount, getItemViewType and getView call, so it
     * must not be set to null.
     */
    public Boolean hasSettingButton;

    /**
     * Leaves the deal list and the map view null, so getCount returns 0 until setGoodDealsList
     * supplies a list.
     */
    public GoodDealAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hasSettingButton = false;
    }

    public GoodDealAdapter(Context context, List<GoodDealLight> goodDealsList, Boolean hasSettingsButton, View layoutMap) {
        mContext = context;
        mGoodDealsListLight = goodDealsList;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hasSettingButton = hasSettingsButton;
        mLayoutTextViewMap = layoutMap;
    }

    @Override
    public int getCount() {
        int count = mGoodDealsListLight != null ? mGoodDealsListLight.size() : 0;

        // A side effect of every count request: the list passed in is read after
        // getCustomCourseShops, and an empty result hides the map view.
        if (mLayoutTextViewMap != null) {
            ArrayList<ShopLight> courseShopList = new ArrayList<>();
            SharedPreferencesStorage.getCustomCourseShops(courseShopList);
            mLayoutTextViewMap.setVisibility(courseShopList.size() == 0 ? View.GONE : View.VISIBLE);
        }

        // The settings row is added only when there is at least one deal. For 3 deals the count is
        // 4, with the button at position 3; for 0 deals the count is 0.
        if (hasSettingButton && count > 0) {
            return count + 1;
        } else {
            return count;
        }
    }

    @Override
    public GoodDealLight getItem(int position) {
        return mGoodDealsListLight != null ? mGoodDealsListLight.get(position) : null;
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Type 1 marks the last row as the settings button, so the list recycles button views only for
     * that row and deal cells only for type 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (hasSettingButton) {
            if (position == getCount() - 1) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        if (!hasSettingButton) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * For the last row with the button enabled, this returns the settings layout. Otherwise it
     * inflates or reuses a deal cell and binds it through fillCell.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == getCount() - 1 && hasSettingButton) {
            if (convertView == null) {
                // A recycled view here is always a settings view, because its view type keeps it
                // from being handed to deal rows.
                convertView = mInflater.inflate(R.layout.layout_button_settings, null);
            }
            return convertView;
        } else {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();

                LayoutInflater inflater = LayoutInflater.from(App.getAppContext());
                convertView = inflater.inflate(R.layout.layout_cell_default, parent, false);
                // The selection indicator is found by the framework id text1 and is only shown or
                // hidden, never cast.
                viewHolder.mCheckBox = convertView.findViewById(android.R.id.text1);
                viewHolder.mProgressBar = (ProgressBar) convertView.findViewById(android.R.id.progress);
                viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.image_view);
                // The deal title goes into the pitch view; the title view itself is hidden once,
                // at inflation.
                viewHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.text_view_pitch);

                convertView.findViewById(R.id.text_view_title).setVisibility(View.GONE);

                viewHolder.mTextViewDate = (TextView) convertView.findViewById(R.id.text_view_date);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            fillCell(viewHolder, getItem(position));

            return convertView;
        }
    }

    public void setMultipleItemSelectionEnabled(boolean enabled) {
        mMultipleItemSelectionEnabled = enabled;
    }

    public void setGoodDealsList(List<GoodDealLight> goodDealsList) {
        mGoodDealsListLight = goodDealsList;
    }

    /**
     * Binds one deal into a cell. The visibility of every view is set on each call because a
     * recycled cell may still show the previous deal's state.
     */
    private void fillCell(final ViewHolder holder, final GoodDealLight goodDealLight) {
        holder.mCheckBox.setVisibility(mMultipleItemSelectionEnabled ? View.VISIBLE : View.GONE);

        // Clears the previous deal's image before the asynchronous load, so a recycled cell does
        // not flash the old picture.
        holder.mImageView.setImageResource(android.R.color.transparent);
        if (goodDealLight.getAnyImageUrl() != null) {
            holder.mProgressBar.setVisibility(View.VISIBLE);
            holder.mImageView.setVisibility(View.VISIBLE);
            // The spinner is hidden on completion, failure and cancellation alike, so it does not
            // stay visible after a load ends.
            ImageLoader.getInstance().displayImage(goodDealLight.getAnyImageUrl(), holder.mImageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    holder.mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.mProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    holder.mProgressBar.setVisibility(View.GONE);
                }
            });
        } else {
            holder.mProgressBar.setVisibility(View.GONE);
            holder.mImageView.setVisibility(View.GONE);
        }

        // Null, empty or whitespace-only titles hide the view.
        if (StringUtils.isNotBlank(goodDealLight.getTitle())) {
            holder.mTextViewTitle.setText(goodDealLight.getTitle());
            holder.mTextViewTitle.setVisibility(View.VISIBLE);
        } else {
            holder.mTextViewTitle.setVisibility(View.GONE);
        }

        String validityDatelabel = goodDealLight.getValidityDateLabel();
        // Only null hides the date; an empty label still leaves the view visible.
        if (validityDatelabel != null) {
            holder.mTextViewDate.setText(validityDatelabel);
            holder.mTextViewDate.setVisibility(View.VISIBLE);
        } else {
            holder.mTextViewDate.setVisibility(View.GONE);
        }
    }

    /**
     * Linear search that returns the first deal whose numeric id matches, or null. The id must
     * parse as a decimal int, or Integer.valueOf throws NumberFormatException.
     */
    public GoodDealLight getDeal(String id) {
        for (GoodDealLight goodDealLight : mGoodDealsListLight) {
            if (goodDealLight.getId() == Integer.valueOf(id).intValue()) {
                return goodDealLight;
            }
        }

        return null;
    }
}
