/*
 * Adapts a list of posts to RecyclerView rows, each with a title, an optional thumbnail and an
 * arrow, and sends row taps to a listener. checkForImages computes one flag over the whole list
 * that decides thumbnail visibility for every row. That flag is recomputed on construction and in
 * setData. A null list is tolerated and gives zero rows.
 */
package se.melterel.goloyalcore.information;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Post;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class InformationAdapter extends RecyclerView.Adapter<InformationAdapter.ViewHolder> {

    /**
     * The empty list is replaced by the constructor argument, which may be null.
     */
    private List<Post> mPosts = new ArrayList<>();
    private Context mContext;
    private InformationAdapter.OnItemClickListener mListener;
    private boolean mShowThumb;

    InformationAdapter(Context context, List<Post> posts, InformationAdapter.OnItemClickListener listener) {
        mContext = context;
        mPosts = posts;
        mListener = listener;
        // This must run after mPosts is assigned, because the flag is derived from the list.
        checkForImages();
    }

    @Override
    public InformationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_information, parent, false);
        return new InformationAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final InformationAdapter.ViewHolder holder, int position) {
        if (mPosts != null) {
            final Post post = mPosts.get(position);
            holder.titleText.setText(post.getTitle());

            // With posts [no image, image], both rows show a thumbnail slot and the first one
            // stays blank, which keeps the titles aligned.
            if (mShowThumb) {
                holder.thumbnail.setVisibility(View.VISIBLE);
            } else {
                holder.thumbnail.setVisibility(View.GONE);
            }

            if (post.getImageUrl() != null && !post.getImageUrl().isEmpty()) {
                GlideImageLoader.load(mContext, post.getImageUrl(), holder.thumbnail);
            } else {
                // Recycled holders may still show an image from an earlier row, so the drawable is
                // cleared.
                holder.thumbnail.setImageDrawable(null);
            }

            // The arrow shows only for posts without a URL, which InformationFragment opens in its
            // in-app detail view.
            if (((post.getUrl() != null) && !post.getUrl().isEmpty())) {
                holder.arrow.setVisibility(View.GONE);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
            }
            // The click listener is replaced on every bind, so a recycled row reports the post it
            // currently shows.
            holder.bind(post, mListener);
        }
    }

    @Override
    public int getItemCount() {
        if (mPosts == null) return 0;
        else return mPosts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row index, so an item's id changes when the list shifts.
        return position;
    }

    /**
     * This does not notify the RecyclerView. The caller must call notifyDataSetChanged afterwards.
     */
    public void setData(List<Post> posts) {
        mPosts = posts;
        checkForImages();
    }

    // Thumbnails are shown for all rows as soon as any post has an image
    private void checkForImages() {
        // A null list leaves the previous flag unchanged.
        if (mPosts == null) return;

        // The flag is reset so that a new list without images hides the thumbnails again.
        mShowThumb = false;
        for (Post p : mPosts) {
            if (p.getImageUrl() != null && !p.getImageUrl().isEmpty()) {
                mShowThumb = true;
                break;
            }
        }
    }

    interface OnItemClickListener {
        void onItemClick(Post post);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        TextView titleText;
        ImageView arrow;
        View cardView;

        ViewHolder(View cardView) {
            super(cardView);
            this.cardView = cardView;
            thumbnail = (ImageView) cardView.findViewById(R.id.information_list_item_thumb);
            titleText = (TextView) cardView.findViewById(R.id.information_list_item_title);
            arrow = (ImageView) cardView.findViewById(R.id.information_list_item_arrow);
        }

        void bind(final Post item, final InformationAdapter.OnItemClickListener listener) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a null listener, taps do nothing.
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
        }

    }
}
