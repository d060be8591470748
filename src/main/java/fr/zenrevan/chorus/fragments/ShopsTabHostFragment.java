/*
 * Hosts the shop screens as three fixed, non-swipeable tabs: shops by category, shops A to Z, and
 * good deals. The fragment registers on the event bus while it is attached, and it turns ShopLight
 * and GoodDealLight events into activity launches for a shop or a deal. Tab titles and pages are
 * paired by index, and updateCurrentDealsList relies on the deals page staying third.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.PagerTabsFragment;
import fr.zenrevan.chorus.activities.GoodDealRectoActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.ShopLight;

import java.util.ArrayList;
import java.util.List;

public class ShopsTabHostFragment extends PagerTabsFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registration in onAttach is paired with unregistration in onDetach, so the fragment gets
        // no events while it is detached.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        BusProvider.getInstance().unregister(this);
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // When the view is created, it asks the hosting activity to close its navigation drawer,
        // if an activity is set.
        if (mActivity != null) mActivity.shouldCloseDrawer();
    }

    @Override
    public List<Fragment> getFragmentsList() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new ShopsListByShopCategoryFragment());
        fragments.add(new AlphabeticalOrderedShopsListFragment());
        fragments.add(GoodDealsListFragment.newInstance(false, false, true, false));

        return fragments;
    }

    @Override
    public void updateCurrentDealsList() {
        // The good deals tab is the third page, as ordered in getFragmentsList().
        int dealsItem = 2;
        GoodDealsListFragment fragment = (GoodDealsListFragment) mViewPager.getAdapter().instantiateItem(mViewPager, dealsItem);

        fragment.updateList();
    }

    @Override
    protected PagerTabsFragmentAdapter getAdapter() {
        // The titles are matched to getFragmentsList() by index, so their order must stay:
        // categories, A to Z, then deals.
        List<String> tabNamesList = new ArrayList<>();

        tabNamesList.add(getString(R.string.categories));
        tabNamesList.add(getString(R.string.a_to_z));
        tabNamesList.add(getString(R.string.good_deals));

        return new PagerTabsFragmentAdapter(getChildFragmentManager(), getFragmentsList(), tabNamesList);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected int getOffsceenPageLimit() {
        // Returns 3, the number of pages built in getFragmentsList().
        return 3;
    }


    @Subscribe
    public void onShopReceived(ShopLight shopLight) {
        Intent intent = new Intent(getActivity(), ShopActivity.class);
        // The receiving activity must read the shop under this same "shop_light_key" extra key.
        intent.putExtra("shop_light_key", shopLight);
        startActivity(intent);
    }


    @Subscribe
    public void onGoodDealReceived(GoodDealLight light) {
        Intent intent = new Intent(getActivity(), GoodDealRectoActivity.class);
        intent.putExtra("good_deal_light_key", light);
        // Request code ON_BACK_LIST_DEALS_SHOPS identifies this result when the deal screen returns.
        startActivityForResult(intent, GoodDealRectoActivity.ON_BACK_LIST_DEALS_SHOPS);
    }

}
