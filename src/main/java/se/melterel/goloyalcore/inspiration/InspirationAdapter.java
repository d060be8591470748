package se.melterel.goloyalcore.inspiration;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.InstaPost;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

/**
 * This adapter handles the view and data binding to the RecyclerView used
 * in the InspirationFragment. It uses a view holder pattern.
 */
class InspirationAdapter extends RecyclerView.Adapter<InspirationAdapter.ViewHolder> {

    /**
     * Adapter over a list of InstaPost that may be null; a null list shows as an empty list.
     */
    private Context mContext;
    private List<InstaPost> mInstaPosts = new ArrayList<>();
    private final DisplayMetrics mDisplay;

    InspirationAdapter(Context context, List<InstaPost> instaPosts, DisplayMetrics display) {
        mContext = context;
        mInstaPosts = instaPosts;
        mDisplay = display;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public InspirationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_inspiration, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Get element from your dataset at this position
        // Binds the elements of the data to the viewHolder so they are displayed
        if (mInstaPosts != null) {
            // Only reached when getItemCount() is above zero, so position is within the list.
            final InstaPost instaPost = mInstaPosts.get(position);

            // Format display name and text.
            final StringBuilder text = new StringBuilder();
            text.append("<b>");
            text.append(instaPost.getDisplayname());
            text.append(": </b><font color=#bdbdbd>");
            text.append(instaPost.getBody());
            // Display name is bold, followed by the body in grey.
            holder.fullName.setText(HtmlText.fromHtml(text.toString()), TextView.BufferType.NORMAL);

            // Display image if present.
            if ( holder.image != null ) {
                // Make image the same height as screen width.
                int imageHeight = mDisplay.widthPixels;
                // Changing the height in place does not trigger a layout pass, hence the
                // requestLayout() call. Example: a 1080 px wide screen gives a 1080 px tall image.
                holder.image.getLayoutParams().height = imageHeight;
                holder.image.requestLayout();

                GlideImageLoader.load(mContext, instaPost.getImage(), holder.image);
            }
        }
    }

    @Override
    public int getItemCount() {

        // A null list counts as zero items, so no view is ever bound.
        return mInstaPosts == null ? 0 :mInstaPosts.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id follows the row rather than the post.
        return position;
    }

    /**
     * Does not notify the RecyclerView; the caller must call notifyDataSetChanged() afterwards.
     */
    public void setData(final List<InstaPost> instas) {
        mInstaPosts = instas;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        TextView fullName;
        ImageView image;

        ViewHolder(View v) {
            super(v);
            cardView = v;
            fullName = (TextView) v.findViewById(R.id.inspiration_full_name);
            // May be null if the layout has no such view; binding skips the image then.
            image = (ImageView) v.findViewById(R.id.inspiration_image);
        }


    }
}
