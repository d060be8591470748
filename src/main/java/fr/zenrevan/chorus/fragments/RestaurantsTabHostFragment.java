/*
 * Hosts a two-page tab pager: an alphabetical shop list first and a good deals list second. It
 * opts into the Otto bus, so shop and deal objects posted there open ShopActivity or
 * GoodDealRectoActivity. updateCurrentDealsList reaches the deals page by its fixed index and
 * tells it to refresh.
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
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.ShopLight;

import java.util.ArrayList;
import java.util.List;

public class RestaurantsTabHostFragment extends PagerTabsFragment {


	public RestaurantsTabHostFragment() {
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mActivity comes from the base class and may be null, so the drawer is closed only when a
		// host is present.
		if (mActivity != null) {
			mActivity.shouldCloseDrawer();
		}
	}

	@Override
	public List<Fragment> getFragmentsList() {
		// The order here sets the tab positions (0 for shops, 1 for deals). The titles in
		// getAdapter and the index in updateCurrentDealsList both depend on it.
		List<Fragment> mListFragments = new ArrayList<>();

		AlphabeticalOrderedShopsListFragment mRestaurantsFragment = AlphabeticalOrderedShopsListFragment.newInstance(true);
		GoodDealsListFragment mGoodDealsFragment = GoodDealsListFragment.newInstance(false, false, false, true);


		mListFragments.add(mRestaurantsFragment);
		mListFragments.add(mGoodDealsFragment);

		return mListFragments;
	}


	@Override
	protected PagerTabsFragmentAdapter getAdapter() {
		List<String> mListTitles = new ArrayList<>();
		mListTitles.add(getString(R.string.a_to_z));
		mListTitles.add(getString(R.string.good_deals));

		// Calls getFragmentsList each time, so every adapter gets new fragment instances.
		return new PagerTabsFragmentAdapter<>(getChildFragmentManager(), getFragmentsList(), mListTitles);
	}

	@Override
	protected int getOffsceenPageLimit() {
		// A limit of 2 keeps both pages loaded while either one is shown.
		return 2;
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);
	}

	/**
	 * Called through Otto because registerBus returns true. The shop is passed to ShopActivity
	 * under "shop_light_key".
	 */
	@Subscribe
	public void onRestaurantReceived(ShopLight shop) {
		Intent intent = new Intent(getActivity(), ShopActivity.class);
		intent.putExtra("shop_light_key", shop);
		startActivity(intent);
	}

	@Subscribe
	public void onGoodDealReceived(GoodDealLight goodDealLight) {
		Intent intent = new Intent(getActivity(), GoodDealRectoActivity.class);
		intent.putExtra("good_deal_light_key", goodDealLight);
		// Started for a result with GoodDealRectoActivity's request code, so the reply comes back
		// to this fragment's onActivityResult.
		startActivityForResult(intent, GoodDealRectoActivity.ON_BACK_LIST_DEALS_RESTAURANT);
	}


	@Override
	public boolean registerBus() {
		return true;
	}

	@Override
	public void updateCurrentDealsList() {
		// The good deals tab is the second page (index 1), as ordered in getFragmentsList().
		int dealsItem = 1;
		PagerTabsFragmentAdapter adapter = (PagerTabsFragmentAdapter) mViewPager.getAdapter();
		// The cast assumes the page at index 1 is a GoodDealsListFragment, as built in
		// getFragmentsList.
		GoodDealsListFragment currentFragment = (GoodDealsListFragment) adapter.instantiateItem(mViewPager, dealsItem);
		currentFragment.updateList();
	}

}
