/*
 * Two-tab pager for the user's space, with favorites categories first and the account container
 * second. getAdapter builds the titles in the same order as getFragmentsList. Selecting a page
 * logs the matching analytics page and calls onActive on that page's fragment if it implements
 * ITab. Swiping is disabled.
 */
package fr.zenrevan.chorus.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.PagerTabsFragment;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;
import fr.zenrevan.chorus.interfaces.ITab;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

public class MySpaceTabHostFragment extends PagerTabsFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // mActivity comes from PagerTabsFragment and may be null; when it is present, it is told
        // through shouldCloseDrawer as this screen opens.
        if (mActivity != null) {
            mActivity.shouldCloseDrawer();
        }
    }

    @Override
    public List<Fragment> getFragmentsList() {
        List<Fragment> list = new ArrayList<>();
        list.add(new FavoritesCategoriesFragment());
        list.add(new MySpaceContainerFragment());
        return list;
    }

    @Override
    protected void initTabs() {
        super.initTabs();
    }

    @Override
    protected PagerTabsFragmentAdapter getAdapter() {
        List<String> titleList = new ArrayList<>();
        titleList.add(getString(R.string.my_favorite_shops));
        titleList.add(getString(R.string.user_my_account));

        return new PagerTabsFragmentAdapter<>(getChildFragmentManager(), getFragmentsList(), titleList);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        if (position == 0) {
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Mon_Compte_liste_categories, null);
        } else if (position == 1) {
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Mon_compte_modification_de_ses_informations_personnelles, null);
        }

        // Looks up the page's fragment through the adapter instead of getFragmentsList, which
        // would build new, unattached instances.
        Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, position);
        if (fragment instanceof ITab) {
            ((ITab) fragment).onActive();
        }
    }

    @Override
    public void updateCurrentDealsList() {
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected int getOffsceenPageLimit() {
        // With two pages, a limit of 2 covers both, so neither page is destroyed while switching
        // tabs.
        return 2;
    }

}
