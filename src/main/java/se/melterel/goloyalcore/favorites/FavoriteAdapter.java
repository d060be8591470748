/*
 * Supplies the two pages of the favorites pager: stores at position 0 and offers at position 1.
 * Until setData is called both lists are null, and each page gets its list fragment built with
 * null. An empty list gets a NoFavoritesFragment with the matching message instead. Because
 * getItemPosition always answers POSITION_NONE, calling notifyDataSetChanged after setData makes
 * the pager rebuild both pages from the new lists.
 */
package se.melterel.goloyalcore.favorites;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.Store;

public class FavoriteAdapter extends FragmentStatePagerAdapter {

    public static final String TAG = "FavoriteAdapter";
    /**
     * Must match the cases handled in getItem and getPageTitle.
     */
    private static int NUM_ITEMS = 2;
    private Context mContext;
    private List<Store> mStores;
    private List<Offer> mOffers;

    public FavoriteAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
    }

    // Returns total number of pages
    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    // Returns the fragment to display for that page
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: // Favorite stores page
                if (mStores == null)
                    return FavStoreFragment.newInstance(null);
                else if (mStores.size() == 0)
                    return NoFavoritesFragment.newInstance(R.string.favorites_no_stores);
                else
                    return FavStoreFragment.newInstance(mStores);
            case 1: // Favorite offers page
                if (mOffers == null)
                    return FavOfferFragment.newInstance(null);
                else if (mOffers.size() == 0)
                    return NoFavoritesFragment.newInstance(R.string.favorites_no_offers);
                else
                    return FavOfferFragment.newInstance(mOffers);
            default:
                // Not reached while getCount returns 2.
                return null;
        }
    }

    // Returns the page title for the top indicator
    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case 0:
                title = mContext.getString(R.string.store_title);
                break;
            case 1:
                title = mContext.getString(R.string.offer_title);
                break;
            default:
                // Any position other than 1 falls back to the stores title.
                title = mContext.getString(R.string.store_title);
        }

        return title;
    }

    /**
     * Only stores the references; the caller must call notifyDataSetChanged for the pages to be
     * rebuilt.
     */
    void setData(List<Store> stores, List<Offer> offers) {
        mOffers = offers;
        mStores = stores;
    }

    @Override
    public int getItemPosition(Object object) {
        // Marks every existing page as gone, so the state pager destroys the pages and re-creates
        // them through getItem with the current lists.
        return POSITION_NONE;
    }
}
