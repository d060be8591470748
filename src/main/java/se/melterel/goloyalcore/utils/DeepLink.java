/*
 * Turns deep-link strings into screens. getFragment reads a name or name:id string and returns the
 * matching section fragment, or a detail fragment when a numeric id follows. getActivityIntent
 * maps login-related actions to a LoginActivity intent. Both return null when nothing applies,
 * including when the target needs a login state the user lacks.
 */
package se.melterel.goloyalcore.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;

import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.campaigns.CampaignsFragment;
import se.melterel.goloyalcore.favorites.FavoritesFragment;
import se.melterel.goloyalcore.information.InformationFragment;
import se.melterel.goloyalcore.inspiration.InspirationFragment;
import se.melterel.goloyalcore.offers.OfferDetailFragment;
import se.melterel.goloyalcore.offers.OffersFragment;
import se.melterel.goloyalcore.pointsshop.VoucherDetailFragment;
import se.melterel.goloyalcore.pointsshop.VouchersFragment;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.profile.ProfileFragment;
import se.melterel.goloyalcore.store.StoreDetailFragment;
import se.melterel.goloyalcore.store.StoresFragment;

public class DeepLink {

    public static final String TAG = "DeepLink";

    public static Fragment getFragment(String uri) {

        // "store:12" splits into store and 12. A plain "offers" gives one token, which leaves
        // contentId at -1.
        String[] tokens = uri.split(":");

        int contentId = -1;
        String item = uri;

        // item is set before the id is parsed, so "store:abc" keeps item store with contentId -1
        // and returns null. A string of only colons splits into no tokens; item then stays the
        // whole uri and matches no case.
        try {
            item = tokens[0];
            if(tokens.length > 1) {
                contentId = Integer.parseInt(tokens[1]);
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Log.d(TAG, "Invalid deeplink : " + e.getMessage());
        }

        switch (item) {
            case "stores":
                return StoresFragment.newInstance();
            case "inspiration":
                return InspirationFragment.newInstance();
            case "pointsshop":
                return VouchersFragment.newInstance();
            case "information":
                return InformationFragment.newInstance();
            // The profile screen is returned only for a logged-in user; otherwise the result is
            // null.
            case "profile":
                if(GoLoyalCore.getInstance().isUserLoggedIn()) {
                    return ProfileFragment.newInstance();
                }
                break;
            case "offers":
                return OffersFragment.newInstance();
            case "campaigns":
                return CampaignsFragment.newInstance();
            case "favorites":
                return FavoritesFragment.newInstance();
            // Detail cases need a parsed id. Without one, each of them ends by returning null.
            case "store":
                if (contentId != -1) {
                    return StoreDetailFragment.newInstance(contentId);
                }
            case "offer":
                if(contentId != -1) {
                    return OfferDetailFragment.newInstance(contentId);
                }
                break;
            case "voucher":
                if(contentId != -1) {
                    return VoucherDetailFragment.newInstance(contentId);
                }
                break;
        }
        return null;
    }

    public static Intent getActivityIntent(Context context, String action) {

        Intent intent = null;

        switch(action) {
            case "recovered":
            case "activated":
            case "login":
                // Login is offered only when nobody is logged in. For a logged-in user, or for any
                // other action, the result is null.
                if(!GoLoyalCore.getInstance().isUserLoggedIn()) {
                    intent = new Intent(context, LoginActivity.class);
                }
                break;
        }

        return intent;
    }
}
