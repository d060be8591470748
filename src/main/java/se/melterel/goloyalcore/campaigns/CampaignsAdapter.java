/*
 * Binds a list of Campaign objects to RecyclerView cards, each showing an end time, image, title,
 * summary and an offers button. The list reference comes from the owning fragment, which may pass
 * null first and hand over the loaded list later through setData. A null list counts as zero
 * items, so nothing binds until data arrives. Tapping a card's offers button reports only the
 * campaign id to the listener, which decides what to load next.
 */
package se.melterel.goloyalcore.campaigns;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.offers.Campaign;
import se.melterel.goloyalcore.utils.DateFormatter;
import se.melterel.goloyalcore.utils.GlideImageLoader;

class CampaignsAdapter extends RecyclerView.Adapter<CampaignsAdapter.ViewHolder> {

    private static final String TAG = "CampaignsAdapter";

    private Context mContext;
    private List<Campaign> mCampaigns = new ArrayList<>();
    private OnCampaignOffersClickListener mListener;

    /**
     * Implemented by the fragment; it receives the id of the campaign whose offers button was
     * tapped.
     */
    interface OnCampaignOffersClickListener {
        void onOffersClick(int campaignId);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        View cardView;

        TextView titleTextView;
        TextView bodyTextView;
        TextView validUntilTextView;
        Button offerButton;
        ImageView imageView;

        ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView;
            validUntilTextView = (TextView) itemView.findViewById(R.id.campaign_valid_until_textview);
            imageView = (ImageView) itemView.findViewById(R.id.campaign_imageview);
            titleTextView = (TextView) itemView.findViewById(R.id.campaign_title_textview);
            bodyTextView = (TextView) itemView.findViewById(R.id.campaign_body_textview);
            offerButton = (Button) itemView.findViewById(R.id.campaign_offers_button);
        }
    }

    /**
     * The list is stored by reference and may be null; getItemCount then returns 0.
     */
    CampaignsAdapter(Context context, List<Campaign> iCampaigns, OnCampaignOffersClickListener listener) {
        mContext = context;
        mCampaigns = iCampaigns;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_campaigns, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    /**
     * The position doubles as the item id, so an id only identifies a row within the current list
     * order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (mCampaigns != null) {
            final Campaign campaign = mCampaigns.get(position);

            // Show the valid until text only when the campaign has an end time
            if(campaign.getEndtime() != null) {
                // The end time is reformatted with the yyyy-MM-dd HH:mm:ss pattern before being
                // inserted into the valid-until string.
                String date = DateFormatter.format("yyyy-MM-dd HH:mm:ss", campaign.getEndtime(), false);
                holder.validUntilTextView.setText(mContext.getString(R.string.campaigns_valid_until, date));
                holder.validUntilTextView.setVisibility(View.VISIBLE);
            } else {
                holder.validUntilTextView.setVisibility(View.GONE);
            }

            // Views are recycled, so the image is cleared when a campaign has none; otherwise the
            // card would keep the previous campaign's picture.
            if(campaign.getImage() != null && !campaign.getImage().isEmpty()) {
                GlideImageLoader.load(mContext, campaign.getImage(), holder.imageView);
            } else {
                holder.imageView.setImageDrawable(null);
            }

            holder.titleTextView.setText(campaign.getTitle());
            holder.bodyTextView.setText(campaign.getSummary());

            // The label is the count, a space, then a singular or plural word: 1 gives "1 " plus
            // the singular string, 3 gives "3 " plus the plural string. Only a count of exactly 0
            // hides the button.
            int offersCount = campaign.getOffersCount();
            if(offersCount != 0) {
                String buttonText = Integer.toString(offersCount);
                buttonText += " ";
                if(offersCount == 1) {
                    buttonText += mContext.getString(R.string.campaigns_offers_singular);
                } else {
                    buttonText += mContext.getString(R.string.campaigns_offers_plural);
                }
                holder.offerButton.setText(buttonText);
                holder.offerButton.setVisibility(View.VISIBLE);
                // The listener is set again on every bind and captures this campaign, so a
                // recycled button reports the campaign currently bound.
                holder.offerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mListener.onOffersClick(campaign.getId());
                    }

                });
            } else {
                holder.offerButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mCampaigns == null) {
            return 0;
        } else {
            return mCampaigns.size();
        }
    }

    /**
     * Swaps the list reference only; the caller must then call notifyDataSetChanged, as
     * CampaignsFragment does.
     */
    public void setData(List<Campaign> campaigns) {
        mCampaigns = campaigns;
    }

}
