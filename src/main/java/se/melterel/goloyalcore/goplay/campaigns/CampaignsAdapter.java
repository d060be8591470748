/*
 * Turns a list of campaigns into RecyclerView rows. Each row is an inflated card with an
 * HTML-formatted title and text, an image fetched through GlideImageLoader, and a spinner over the
 * image slot that is hidden only when the load reports success. The list is kept by reference, not
 * copied, so its owner changes the contents and then calls notifyDataSetChanged for the rows to
 * follow. Fonts and colours come from the GoPlay theme once per holder, when it is created;
 * binding only swaps content.
 */
package se.melterel.goloyalcore.goplay.campaigns;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.models.Reward;
import se.melterel.goloyalcore.offers.Campaign;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

public class CampaignsAdapter extends RecyclerView.Adapter {
    private static final String TAG = CampaignsAdapter.class.getSimpleName();
    private Context mContext;
    private List<Campaign> mCampaigns;

    interface OnItemClickListener {
        void onItemClick(Reward reward);
    }

    public CampaignsAdapter(Context context, List<Campaign> campaigns) {
        super();
        mContext = context;
        mCampaigns = campaigns;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.goplay_list_item_campaigns, parent, false);
        return new CampaignsAdapter.VHItem(view);
    }

    /**
     * Holders are recycled, so each bind first clears the previous drawable and shows the spinner
     * again. Without that, a reused row would briefly show another campaign's image.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CampaignsAdapter.VHItem) {
            final CampaignsAdapter.VHItem vhItem = (CampaignsAdapter.VHItem) holder;
            if (mCampaigns != null) {
                Campaign campaign = mCampaigns.get(position);

                vhItem.title.setText(HtmlText.fromHtml(campaign.getTitle()));
                vhItem.text.setText(HtmlText.fromHtml(campaign.getText()));
                vhItem.image.setImageDrawable(null);
                vhItem.progressBar.setVisibility(View.VISIBLE);

                // A load starts only for a non-empty image URL; a null or empty one leaves the
                // image slot cleared.
                if (campaign.getImage() != null && !campaign.getImage().isEmpty()) {
                    GlideImageLoader.loadWithCallback(mContext, campaign.getImage(), vhItem.image, new GlideImageLoader.OnImageLoadedListener() {
                        @Override
                        public void onImageLoaded() {
                            vhItem.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onException(Exception e) {

                        }
                    });
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mCampaigns == null) return 0;
        return mCampaigns.size();
    }

    /**
     * The id is the position itself, so ids name slots rather than campaigns and shift when the
     * list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Looks up its child views once and applies the theme at creation, so onBindViewHolder has
     * only content to set.
     */
    private class VHItem extends RecyclerView.ViewHolder {
        View cardView;
        ImageView image;
        TextView title;
        TextView text;
        ProgressBar progressBar;

        VHItem(View itemView) {
            super(itemView);
            cardView = itemView;
            image = (ImageView) itemView.findViewById(R.id.goplay_campaign_item_image);
            title = (TextView) itemView.findViewById(R.id.goplay_campaign_item_title);
            text = (TextView) itemView.findViewById(R.id.goplay_campaign_item_text);

            title.setTypeface(GoPlay.getInstance().theme.font.bold);
            text.setTypeface(GoPlay.getInstance().theme.font.regular);
            title.setTextColor(GoPlay.getInstance().theme.color_2.primary);
            text.setTextColor(GoPlay.getInstance().theme.color_2.primary);

            progressBar = (ProgressBar) itemView.findViewById(R.id.goplay_campaign_item_image_progress_bar);
            // SRC_ATOP paints the primary colour over the spinner's own pixels only, so it keeps
            // its shape while taking the theme colour.
            progressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);

            View divider = itemView.findViewById(R.id.goplay_campaign_item_divider);
            divider.setBackgroundColor(GoPlay.getInstance().theme.color_2.secondary);
        }
    }
}
