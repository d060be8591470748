/*
 * Feeds a list of offers to a RecyclerView, inflating each row from a layout resource that is
 * chosen from the core properties at creation time. Binding fills the title and store, shows a
 * rotated corner banner when the offer has banner text, loads the logo when the row layout has
 * one, and forwards card taps to the listener given at construction.
 */
package se.melterel.goloyalcore.offers;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.utils.GlideImageLoader;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.ViewHolder> {

    private Context mContext;
    private List<Offer> mOffers = new ArrayList<>();
    private OnItemClickListener mOfferOnClickListener;

    /**
     * A null list keeps the empty default. The listener is accepted as an OffersFragment but
     * stored through the OnItemClickListener interface.
     */
    public OffersAdapter(Context context, List<Offer> offers, OffersFragment offerOnClickListener) {

        mContext = context;
        if (offers != null) {
            mOffers = offers;
        }
        if (offerOnClickListener != null) {
            mOfferOnClickListener = offerOnClickListener;
        }
    }

    @Override
    public OffersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The list mode value is used directly as the layout resource to inflate.
        int type = GoLoyalCore.getInstance().getProperties().getOffersListMode();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(type, parent, false);
        ViewHolder holder = new ViewHolder(v);

        return holder;
    }

    @Override
    public void onBindViewHolder(OffersAdapter.ViewHolder holder, int position) {

        if (mOffers != null) {
            Offer offer = mOffers.get(position);
            // Without a listener, the card gets no click handler from this adapter.
            if (mOfferOnClickListener != null) {
                holder.bind(offer, mOfferOnClickListener);
            }
            holder.title.setText(offer.getTitle());
            holder.store.setText(offer.getStore());

            String bannerText = (String) offer.getBannerText();
            if (bannerText != null) {
                holder.banner.setVisibility(View.VISIBLE);
                // The colour passes through String.valueOf into Color.parseColor, so it must be a
                // format parseColor accepts such as "#RRGGBB"; anything else throws
                // IllegalArgumentException.
                holder.banner.setBackgroundColor(Color.parseColor(String.valueOf(offer.getBannerColor())));
                holder.banner.setText(bannerText);
                holder.banner.setRotation(45);
                // Calculate position and size of banner. Set margins to its layout params
                holder.banner.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // Width and height are swapped because the banner is drawn rotated by 45 degrees.
                // For example, a measured width of 200 and height of 40, with (int) Math.sqrt(2)
                // being 1, give 200 / 1 / 4 = 50 for the right margin and 50 − 40 / 2 = 30 for the
                // top margin.
                int height = holder.banner.getMeasuredWidth();
                int width = holder.banner.getMeasuredHeight();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.banner.getLayoutParams();
                int topMargin = (int) ((height / (int) Math.sqrt(2))) / 4;
                int rightMargin = topMargin;
                topMargin -= width / 2;
                // The negative right margin pushes the banner past the right edge of its frame.
                params.setMargins(0, topMargin, -rightMargin, 0);
                holder.banner.setLayoutParams(params);
            } else {
                // Holders are reused, so a row without banner text must hide a banner left from an
                // earlier offer.
                holder.banner.setVisibility(View.INVISIBLE);
            }

            // The logo view is missing in layouts that have no offers_logo view.
            if (holder.logo != null) {
                GlideImageLoader.load(mContext, offer.getLogo(), holder.logo);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (mOffers == null) return 0;
        return mOffers.size();
    }

    /**
     * No change notification is sent here, so the list redraws only after the adapter is notified.
     * A null list is allowed and counts as zero items.
     */
    public void setData(List<Offer> offers) {
        mOffers = offers;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the stable item id.
        return position;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView store;
        View cardView;
        TextView banner;
        ImageView logo;

        ViewHolder(View v) {
            super(v);
            cardView = v;
            title = (TextView) v.findViewById(R.id.offers_title);
            store = (TextView) v.findViewById(R.id.offers_store);
            banner = (TextView) v.findViewById(R.id.offers_banner);
            logo = (ImageView) v.findViewById(R.id.offers_logo);
        }

        /**
         * The click listener is replaced on every bind, so a recycled card reports the offer it
         * currently shows.
         */
        void bind(final Offer item, final OnItemClickListener listener) {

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
        void onItemClick(Offer item);
    }
}
