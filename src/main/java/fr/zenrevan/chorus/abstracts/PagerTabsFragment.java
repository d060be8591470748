/*
 * Base for screens that show child fragments in a pager with a tab strip. The host must implement
 * NavigationDrawerActivity, which is checked on attach. onViewCreated finds the pager and tabs,
 * applies the subclass settings for swiping and offscreen pages, then calls initTabs to wire the
 * subclass adapter and style the tabs from the stored center's colors. It then jumps to the tab
 * index given in the arguments. A result whose extras flag a used deal triggers
 * updateCurrentDealsList instead of the default result handling.
 */
package fr.zenrevan.chorus.abstracts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.views.CustomTabs;
import fr.zenrevan.chorus.views.CustomViewPager;

import java.util.List;

public abstract class PagerTabsFragment extends AbstractFragmentWithDefaultTopBarre implements ViewPager.OnPageChangeListener {

	/**
	 * Argument key for the starting tab; when the key is missing, the first tab (index 0) is used.
	 */
	private static final String TAB_INDEX = "tabIndex";

	protected CustomViewPager mViewPager;
	protected PagerTabsFragmentAdapter mAdapter;
	protected CustomTabs mPagerCustomTabs;
	protected NavigationDrawerActivity mActivity;
	protected View mLayoutTabPager;

	protected abstract PagerTabsFragmentAdapter getAdapter();
	public abstract List<? extends Fragment> getFragmentsList();
	public abstract void updateCurrentDealsList();

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// A wrong host or a null context throws an exception here, so the failure shows at attach
		// time rather than later when mActivity is used.
		if (!(activity instanceof NavigationDrawerActivity)) {

			throw new IllegalArgumentException(activity + " must implement NavigationDrawerActivity");
		}
		mActivity = (NavigationDrawerActivity) activity;
	}

	@Override
	public
	@Nullable
	View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tab_pager, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Lookups go through getView(), which is set by now because onViewCreated runs after
		// onCreateView returned the inflated layout. If the layout lacks these IDs or uses other
		// view types, the next lines fail.
		mLayoutTabPager = this.findViewById(R.id.layout_tab_pager);
		mViewPager = (CustomViewPager) this.findViewById(R.id.view_pager);
		mPagerCustomTabs = (CustomTabs) this.findViewById(R.id.tabs);
		mViewPager.setPagingEnabled(isSwipeEnabled());
		mViewPager.setOffscreenPageLimit(getOffsceenPageLimit());

		// Runs after the pager's paging and offscreen settings are applied, and before the
		// starting tab is chosen, so setCurrentTab already has an adapter to select from.
		initTabs();

		if (this.getArguments() != null) {
			Bundle arg = this.getArguments();
			this.setCurrentTab(arg.getInt(TAB_INDEX, 0));
		}
	}

	protected boolean isSwipeEnabled() {
		return true;
	}

	protected int getTabTextSize() {
		return 12;
	}

	protected abstract int getOffsceenPageLimit();

	protected void initTabs() {
		// Without the pager and the tab strip there is nothing to wire, so the adapter is never
		// created.
		if (mViewPager == null || mPagerCustomTabs == null) {
			return;
		}
		mAdapter = getAdapter();
		mViewPager.setAdapter(mAdapter);
		mViewPager.addOnPageChangeListener(this);

		mPagerCustomTabs.setTextColor(Color.BLACK);
		mPagerCustomTabs.setSelectedTextColor(Color.WHITE);
		// Converts the sp size to pixels with the display metrics; for example, 12 sp at a scale
		// of 2.0 gives 24 px, and the int cast drops any fraction.
		int textSize = (int) android.util.TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_SP, getTabTextSize(), getResources().getDisplayMetrics());
		mPagerCustomTabs.setTextSize(textSize);

		mPagerCustomTabs.setDefaultColor(this.getResources().getColor(R.color.default_tab_unselected_color));

		// Pressed and selected tab colors come from the stored center, so getCenter must return a
		// center here or this line throws.
		int unselectedColor = SharedPreferencesStorage.getCenter().getMainTransparentColor();
		mPagerCustomTabs.setPressedColor(unselectedColor);

		int colorCenter = SharedPreferencesStorage.getCenter().getMainColor();
		mPagerCustomTabs.setSelectedColor(colorCenter);
		// Links the tabs to the pager last, once the adapter and all tab styling are in place.
		mPagerCustomTabs.setViewPager(mViewPager);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A deal used from a good deal screen started here leaves the current deals list.
		if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("dealUsed", false)) {
			// Only this case skips super; any other result, including a missing or false dealUsed
			// extra, goes to the default handling.
			updateCurrentDealsList();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void setCurrentTab(int index) {
		// Does nothing if the view has not been created yet, so calls made before onViewCreated
		// are dropped rather than queued.
		if (mViewPager != null) {
			this.mViewPager.setCurrentItem(index);
		}
	}

}
