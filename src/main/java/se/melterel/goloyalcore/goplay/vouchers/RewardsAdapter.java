/*
 * RecyclerView adapter that turns a list of Reward objects into tappable rows. Each row shows the
 * reward's title, its expiry text rendered from HTML and an image loaded through Glide. A tap
 * hands the row's Reward to the OnItemClickListener. All rows use one layout, and each holder
 * applies the theme fonts once when it is created.
 */
package se.melterel.goloyalcore.goplay.vouchers;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.models.Reward;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

public class RewardsAdapter extends RecyclerView.Adapter {
    private static final String TAG = RewardsAdapter.class.getSimpleName();
    private Context mContext;
    private List<Reward> mRewards;
    private OnItemClickListener mListener;

    /**
     * The list is kept by reference, so later changes to it show up only after the adapter is
     * notified.
     */
    public RewardsAdapter(Context context, List<Reward> rewards, OnItemClickListener listener) {
        mContext = context;
        mRewards = rewards;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.goplay_list_item_reward, parent, false);
        return new VHItem(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VHItem) {
            final VHItem vh = (VHItem) holder;
            if (mRewards != null) {
                final Reward challenge = mRewards.get(position);
                // The listener is fixed at construction, so either every row gets a click handler
                // or none does.
                if (mListener != null) {
                    vh.bind(challenge, mListener);
                }
                vh.title.setText(challenge.getTitle());
                // The description view shows the expiry text, not the reward's description.
                vh.description.setText(HtmlText.fromHtml(challenge.getExpires()));
                // Clearing the image first stops a recycled row from keeping the previous reward's
                // picture when this reward has none or while the new one loads.
                vh.image.setImageDrawable(null);
                if (challenge.getImage() != null && ! challenge.getImage().isEmpty()) {
                    GlideImageLoader.load(mContext, challenge.getImage(), vh.image);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mRewards == null) {
            return 0;
        }
        return mRewards.size();
    }

    /**
     * The id is the position, so it follows the slot, not the reward, and changes when items are
     * inserted or moved.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the row's views so binding does not look them up again. The fonts are set here once
     * per created row instead of on every bind.
     */
    private class VHItem extends RecyclerView.ViewHolder {
        View cardView;
        LinearLayout layout;
        ImageView image;
        TextView title, description;

        VHItem(View view) {
            super(view);
            cardView = view;
            layout = (LinearLayout) view.findViewById(R.id.goplay_reward_item_layout);
            image = (ImageView) view.findViewById(R.id.goplay_reward_item_image);
            title = (TextView) view.findViewById(R.id.goplay_reward_item_title);
            description = (TextView) view.findViewById(R.id.goplay_reward_item_description);

            title.setTypeface(GoPlay.getInstance().theme.font.bold);
            description.setTypeface(GoPlay.getInstance().theme.font.regular);
        }

        /**
         * The click listener is replaced on every bind, so a recycled row always reports the
         * Reward it currently shows.
         */
        void bind(final Reward item, final OnItemClickListener listener) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });
        }
    }

    interface OnItemClickListener {
        void onItemClick(Reward item);
    }
}
