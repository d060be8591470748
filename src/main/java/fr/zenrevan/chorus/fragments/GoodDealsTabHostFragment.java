/*
 * Hosts the deal lists in a tab pager without swiping: the personal deals always, and the ticket
 * deals as well when DataHandler reports any. Deals tapped in a child list arrive here through the
 * event bus and open the deal detail activity. Analytics are tagged for each selected tab.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.PagerTabsFragment;
import fr.zenrevan.chorus.activities.GoodDealRectoActivity;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to host the lists of deals: my good deals and, when there are any, the ticket deals
 */
public class GoodDealsTabHostFragment extends PagerTabsFragment {

    @Override
    protected int getOffsceenPageLimit() {
        // Keeps every page alive; a fresh fragment list is built just to be counted, which gives 1
        // or 2.
        return getFragmentsList().size();
    }

    @Override
    public List<Fragment> getFragmentsList() {
        List<Fragment> list = new ArrayList<>();
        list.add(GoodDealsListFragment.newInstance(true, false, false, false));
        // If there is at least one ticket deal, add the associated fragment
        if (DataHandler.getInstance().hasTicketsDeals()) {
            // The ticket tab always comes second, so position 1 in onPageSelected means ticket
            // deals.
            list.add(GoodDealsListFragment.newInstance(false, true, false, false));
        }
        return list;
    }

    @Override
    public void updateCurrentDealsList() {
        int currentItemPosition = mViewPager.getCurrentItem();
        // instantiateItem fetches the fragment for the current page; the cast holds because
        // getFragmentsList adds only GoodDealsListFragment instances.
        GoodDealsListFragment mGoodDealsListFragment = (GoodDealsListFragment) mViewPager.getAdapter().instantiateItem(mViewPager, currentItemPosition);
        // reload the current deal list fragment
        mGoodDealsListFragment.updateList();
    }

    @Override
    protected PagerTabsFragmentAdapter getAdapter() {
        List<String> titlesList = new ArrayList<>();
        // Two titles are always supplied, even when only one page exists.
        titlesList.add(getString(R.string.my_good_deals));
        titlesList.add(getString(R.string.last_good_deals));
        return new PagerTabsFragmentAdapter(getChildFragmentManager(), getFragmentsList(), titlesList);
    }

    @Override
    protected int getTabTextSize() {
        return 11;
    }

    @Subscribe
    public void onGoodDealReceived(GoodDealLight light) {
        Intent intent = new Intent(getActivity(), GoodDealRectoActivity.class);
        intent.putExtra("good_deal_light_key", light);
        // Started from this fragment, so the result for ON_BACK_LIST_DEALS comes back to this
        // fragment's onActivityResult.
        startActivityForResult(intent, GoodDealRectoActivity.ON_BACK_LIST_DEALS);
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mActivity may be null, so the drawer is closed only when a host activity is set.
        if (mActivity != null) {
            mActivity.shouldCloseDrawer();
        }
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (position == 0) {
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Bons_plans_accueil_mes_bons_plans,null);
        } else if (position == 1) {
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Bons_plans_accueil_bons_de_reduction,null);
        }
    }

    @Override
    public boolean registerBus() {
        // Opts into bus registration so onGoodDealReceived gets the deals posted by the lists.
        return true;
    }
}
