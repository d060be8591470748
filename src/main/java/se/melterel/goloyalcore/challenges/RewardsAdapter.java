/*
 * Turns a flat list of mixed objects into list rows of three kinds: Voucher entries become
 * selectable rows with a title and image, Header entries become header rows, and any other object
 * becomes a divider row. The row kind decides both the layout inflated and whether the row can be
 * selected. addItem installs the list and asks the view to redraw, and every later lookup reads
 * that list by position.
 */
package se.melterel.goloyalcore.challenges;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class RewardsAdapter extends BaseAdapter {

    /**
     * Row kinds run from 0 to 2 to match getViewTypeCount, since ListView needs every type below
     * that count.
     */
    private final static int TYPE_ITEM = 0;
    private final static int TYPE_DIVIDER = 1;
    private final static int TYPE_HEADER = 2;

    private Context mContext;
    private List<Object> mVoucherList = new ArrayList<>();
    private LayoutInflater mInflater;

    public RewardsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the given list itself, so later changes by the caller show up here; it replaces the
     * whole list rather than appending to it.
     */
    public void addItem(final List<Object> vouchers) {
        this.mVoucherList = vouchers;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither Voucher nor Header, a Divider included, falls to the divider
        // type.
        if (getItem(position) instanceof Voucher) {
            return TYPE_ITEM;
        } else if (getItem(position) instanceof Header) {
            return TYPE_HEADER;
        } else {
            return TYPE_DIVIDER;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3; // Item, divider and header.
    }

    @Override
    public int getCount() {
        return mVoucherList.size();
    }

    @Override
    public Object getItem(int position) {
        return mVoucherList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only voucher rows can be selected, so headers and dividers ignore taps.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = v;
        int rowType = getItemViewType(position);

        // With the three types declared, ListView only hands back a recycled view of the same
        // type, so inflation is needed only when none is available.
        if (view == null) {
            switch (rowType) {
                case TYPE_ITEM:
                    view = mInflater.inflate(R.layout.list_item_rewards, null);
                    break;
                case TYPE_DIVIDER:
                    view = mInflater.inflate(R.layout.rewards_list_divider, parent, false);
                    view.setEnabled(false);
                    break;
                case TYPE_HEADER:
                    view = mInflater.inflate(R.layout.rewards_list_header, parent, false);
                    view.setEnabled(false);
                    break;
            }
        }

        switch (rowType) {
            case TYPE_ITEM:
                // A new holder is made on every call and stored as the tag; it is never read back
                // from a recycled view.
                final ViewHolder holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.challenges_list_item_title);
                holder.image = (ImageView) view.findViewById(R.id.challenges_list_item_image);
                if (mVoucherList != null) {
                    String title;
                    String imageUrl;
                    Voucher data = (Voucher) getItem(position);
                    title = data.getTitle();
                    holder.title.setText(title);

                    // Prefers the thumbnail and falls back to the full image. When both are null
                    // the image view is cleared.
                    if (data.getThumb() != null) {
                        imageUrl = data.getThumb();
                    } else {
                        imageUrl = data.getImage();
                    }
                    if (imageUrl != null) {
                        GlideImageLoader.load(mContext, imageUrl, holder.image);
                        holder.image.setBackground(null);
                    } else {
                        holder.image.setImageDrawable(null);
                    }
                }
                view.setTag(holder);
                break;
            case TYPE_DIVIDER:
                view.setTag((ViewHolder) view.getTag());
                break;
            case TYPE_HEADER:
                view.setTag((ViewHolder) view.getTag());
                break;
        }

        return view;
    }

    public static class ViewHolder {
        public TextView title;
        public ImageView image;
        public View view;
    }
}
