/*
 * Binds favorite offers to list or grid cells, each showing a title, store, logo and an optional
 * rotated banner ribbon. getView inflates the layout chosen by the core properties only when no
 * recycled view is given. It caches the child views in an OfferHolder stored as the view's tag,
 * then fills them from the offer at that position. Count, items and ids all come from the list
 * passed to the constructor.
 */
package se.melterel.goloyalcore.favorites;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.utils.GlideImageLoader;

/**
 * Adapter used to display the offers list fragment
 */
class FavOffersAdapter extends ArrayAdapter<Offer> {

    private Context mContext;
    /**
     * The constructor overwrites this empty list with the caller's list, so the adapter reads the
     * same list object it was given.
     */
    private List<Offer> mOfferList = new ArrayList<>();

    FavOffersAdapter(@NonNull Context context, int resource, @NonNull List<Offer> offers) {
        super(context, resource, offers);
        mContext = context;
        mOfferList = offers;
    }

    @Override
    public @NonNull
    View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final OfferHolder offerHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout resource id comes from the core properties, so one adapter serves both
            // the list and grid layouts; it is read only when a new row is inflated.
            int listModeOrGrid = GoLoyalCore.getInstance().getProperties().getOffersListMode();
            convertView = inflater.inflate(listModeOrGrid, parent, false);
            offerHolder = new OfferHolder();
            offerHolder.title = (TextView) convertView.findViewById(R.id.offers_title);
            offerHolder.image = (ImageView) convertView.findViewById(R.id.offers_logo);
            offerHolder.store = (TextView) convertView.findViewById(R.id.offers_store);
            offerHolder.banner = (TextView) convertView.findViewById(R.id.offers_banner);
            // Keeping the holder in the tag lets recycled rows skip the findViewById lookups in
            // the else branch.
            convertView.setTag(offerHolder);
        } else {
            offerHolder = (OfferHolder) convertView.getTag();
        }

        Offer offer = mOfferList.get(position);
        offerHolder.title.setText(offer.getTitle());
        offerHolder.store.setText(offer.getStore());

        // The banner is a ribbon that is displayed on some favorite offers.
        String bannerText = (String) offer.getBannerText();
        // A null banner text means the offer gets no ribbon.
        if (bannerText != null) {
            offerHolder.banner.setVisibility(View.VISIBLE);
            offerHolder.banner.setBackgroundColor(Color.parseColor(String.valueOf(offer.getBannerColor())));
            offerHolder.banner.setText(bannerText);
            offerHolder.banner.setRotation(45);

            // Sets the correct width and height for the ribbon according to the text inside
            offerHolder.banner.measure(0, 0);
            int halfWidth = offerHolder.banner.getMeasuredWidth();
            int halfHeight = offerHolder.banner.getMeasuredHeight();

            FrameLayout.LayoutParams topParams = (FrameLayout.LayoutParams) offerHolder.banner.getLayoutParams();
            // The int cast truncates the square root to 1, so this is a quarter of the measured
            // width. With width 120 and height 40, shadowWidth is 30 and marginTop is 30 - 20 =
            // 10, giving margins (0, 10, -30, 0) that push the ribbon past the right edge.
            int shadowWidth = halfWidth / (int) Math.sqrt(2) / 4;
            int marginTop = shadowWidth - halfHeight / 2;
            topParams.setMargins(0, marginTop, -shadowWidth, 0);
            offerHolder.banner.setLayoutParams(topParams);
        } else {
            // A recycled row may still show the ribbon of an earlier offer, so it must be hidden
            // here; INVISIBLE keeps its space in the layout.
            offerHolder.banner.setVisibility(View.INVISIBLE);
        }

        GlideImageLoader.load(mContext, offer.getLogo(), offerHolder.image);

        return convertView;
    }

    @Override
    public int getCount() {
        if (mOfferList != null)
            return mOfferList.size();
        return 0;
    }

    @Override
    public Offer getItem(int position) {
        return mOfferList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    private class OfferHolder {
        TextView title;
        TextView store;
        TextView banner;
        ImageView image;
    }
}
