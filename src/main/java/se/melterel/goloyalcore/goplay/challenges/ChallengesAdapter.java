/*
 * Binds challenges to grid cards that show the description, the purchases still needed, a progress
 * bar, a favourite heart and an image. A tap on a card goes to the OnItemClickListener. A tap on
 * the heart flips the favourite in the view and the model at once and sends the toggle to the web
 * API; the server's answer is then applied, or the flip is rolled back. The challenge list is held
 * by reference. In favourites-filter mode the adapter removes from it any challenge the server
 * reports as no longer a favourite, so the owner's list shrinks too.
 */
package se.melterel.goloyalcore.goplay.challenges;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.components.ChallengeProgressBar;
import se.melterel.goloyalcore.goplay.components.FavoriteButton;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

public class ChallengesAdapter extends RecyclerView.Adapter {
    private static final String TAG = ChallengesAdapter.class.getSimpleName();
    private Context mContext;
    private List<Challenge> mChallenges;
    private OnItemClickListener mListener;
    /**
     * When true, a challenge whose toggle ends with the server answering false is dropped from
     * mChallenges.
     */
    private boolean mFilterFavorites;

    interface OnItemClickListener {
        void onItemClick(Challenge challenge);

        void onFavoriteChange(int delta);
    }

    public ChallengesAdapter(Context context, List<Challenge> challenges, boolean filterFavorites, OnItemClickListener listener) {
        super();
        mContext = context;
        mChallenges = challenges;
        mListener = listener;
        mFilterFavorites = filterFavorites;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goplay_grid_item_challenge, parent, false);
        return new VHItem(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VHItem) {
            VHItem vhItem = (VHItem) holder;
            if (mChallenges != null) {
                Challenge item = mChallenges.get(position);
                // Without a listener bind is skipped, so the card and heart get no click handlers
                // and boundItem stays unset.
                if (mListener != null) {
                    vhItem.bind(item, mListener);
                }
                vhItem.text.setText(HtmlText.fromHtml(item.getDescription()));
                // Same count as the detail screen: 5 steps with 2 done gives "<b>3</b>" followed
                // by the remaining-purchases string.
                String status_text = "<b>" + Integer.toString(item.getStepCount() - item.getCurrentStep()) + "</b> " + mContext.getText(R.string.goplay_challenge_purchases_remaining);
                vhItem.status.setText(HtmlText.fromHtml(status_text));
                vhItem.heart.setChecked(item.isFavorite());
                vhItem.progress.setMax(item.getStepCount());
                vhItem.progress.setProgress(item.getCurrentStep());
                // Requests a redraw of the custom bar after its max and progress change.
                vhItem.progress.invalidate();
                // Clears the recycled holder's old image; with no URL the slot stays empty.
                vhItem.image.setImageDrawable(null);
                if (item.getImage() != null && !item.getImage().isEmpty()) {
                    GlideImageLoader.load(mContext, item.getImage(), vhItem.image);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mChallenges == null) return 0;
        return mChallenges.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot. A removal in filter mode changes
        // the ids of all later items.
        return position;
    }

    private class VHItem extends RecyclerView.ViewHolder {
        View cardView;
        LinearLayout layout;
        ImageView image;
        TextView text;
        TextView status;
        FavoriteButton heart;
        ChallengeProgressBar progress;
        /**
         * The challenge last bound to this holder. The network callbacks compare against it
         * because the holder may be rebound to another challenge before the answer arrives, and
         * then its heart must not change.
         */
        Challenge boundItem;

        VHItem(View itemView) {
            super(itemView);
            cardView = itemView;
            layout = (LinearLayout) itemView.findViewById(R.id.challenge_item_layout);
            image = (ImageView) itemView.findViewById(R.id.challenge_item_image);
            text = (TextView) itemView.findViewById(R.id.challenge_item_text);
            status = (TextView) itemView.findViewById(R.id.challenge_item_status);
            heart = (FavoriteButton) itemView.findViewById(R.id.challenge_item_favorite_button);
            progress = (ChallengeProgressBar) itemView.findViewById(R.id.challenge_item_progress);

            progress.setBackgroundColor(ContextCompat.getColor(mContext, R.color.goPlayGrey));
            progress.setProgressColor(GoPlay.getInstance().theme.color_2.primary);
            text.setTypeface(GoPlay.getInstance().theme.font.regular);
            status.setTypeface(GoPlay.getInstance().theme.font.regular);

            // Hidden when favourites are off, though bind still sets its click handler.
            if (GoPlay.getInstance().getConfig().isFavoritesEnabled()) {
                heart.setVisibility(View.VISIBLE);
                heart.setColor(GoPlay.getInstance().theme.color_2.primary);
            } else {
                heart.setVisibility(View.GONE);
            }
        }

        /**
         * Each bind installs new click handlers that capture this item, replacing the handlers set
         * for the holder's previous item.
         */
        void bind(final Challenge item, final OnItemClickListener listener) {
            boundItem = item;
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(item);
                    }
                }
            });

            heart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The heart stays disabled until the call ends, so a second tap cannot start a
                    // parallel toggle. The model takes the flipped value right away.
                    heart.setEnabled(false);
                    heart.toggleChecked();
                    item.setFavorite(heart.isChecked());
                    GoLoyalCore.getInstance().getWebApi().toggleFavoriteChallenge(item.getId(), new ResponseCallback<Boolean>() {
                        @Override
                        public void onSuccess(Boolean response) {
                            // The server's answer replaces the locally toggled state in the model,
                            // and in the view while this holder still shows the item.
                            if (boundItem == item) {
                                heart.setChecked(response);
                            }
                            item.setFavorite(response);
                            heart.setEnabled(true);
                            if (listener != null) {
                                listener.onFavoriteChange(-1);
                            }
                            // In filter mode an unfavourited challenge is removed with
                            // List.remove(Object), which drops the first equal element, and the
                            // whole list is redrawn. A true answer keeps the challenge in the
                            // list.
                            if (mFilterFavorites && !response)  {
                                mChallenges.remove(item);
                                notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            heart.setEnabled(true);
                            // Flips the model back, then shows the restored state if this holder
                            // still shows the item.
                            item.setFavorite(!item.isFavorite());
                            if (boundItem == item) {
                                heart.setChecked(item.isFavorite());
                            }
                        }
                    });
                }
            });
        }
    }
}
