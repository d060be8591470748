/*
 * Shows the favourite offers handed in at creation. newInstance copies the list into the arguments
 * bundle, and onCreateView reads it back into a ListView built in code. A tap opens the offer
 * detail in place of this page, or sends a user who is not logged in to the login screen when the
 * offer is not public. Every instance returns the same static FragmentProperties, with all four
 * flags false.
 */
package se.melterel.goloyalcore.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.offers.OfferDetailFragment;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.utils.FragmentProperties;

/**
 * Favourites page listing the favourite offers. A tap opens the offer, or the login screen for a
 * non-public offer when nobody is logged in. A null list shows an empty page.
 */
public class FavOfferFragment extends BaseFragment {

    private static final String ARG_OFFERS = "arg_offers";

    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    public static FavOfferFragment newInstance(List<Offer> offers) {
        FavOfferFragment fragment = new FavOfferFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList because the bundle needs a Serializable value and the List type
        // does not guarantee one; a null list is stored as null.
        args.putSerializable(ARG_OFFERS, offers == null ? null : new ArrayList<>(offers));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Offer> offers = (List<Offer>) getArguments().getSerializable(ARG_OFFERS);
        // A stored null becomes an empty list, so the adapter always gets a list and the page
        // shows no rows.
        if (offers == null) {
            offers = new ArrayList<>();
        }
        ListView listView = new ListView(getContext());
        final FavOffersAdapter adapter = new FavOffersAdapter(getContext(),
                mGoLoyalCore.getProperties().getOffersListMode(), offers);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Offer offer = adapter.getItem(position);
                // Public offers open for anyone, and other offers need a logged-in user; otherwise
                // login opens and this page stays underneath.
                if (offer.getPublic() || mGoLoyalCore.isUserLoggedIn()) {
                    replaceFragment(OfferDetailFragment.newInstance(offer));
                } else {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
            }
        });
        return listView;
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }
}
