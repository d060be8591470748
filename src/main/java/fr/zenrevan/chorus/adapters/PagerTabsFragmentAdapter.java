/*
 * Serves a list of fragments to FragmentStatePagerAdapter, one per page, with optional tab titles.
 * A null fragment list gives zero pages, and a missing title gives an empty string.
 */
package fr.zenrevan.chorus.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class PagerTabsFragmentAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

    private List<T> mFragmentsList;
    private List<String> mTitles;

    public PagerTabsFragmentAdapter(FragmentManager fragmentManager, List<T> fragmentsList) {
        super(fragmentManager);
        mFragmentsList = fragmentsList;
    }

    public PagerTabsFragmentAdapter(FragmentManager fragmentManager, List<T> fragmentsList, List<String> titles) {
        this(fragmentManager, fragmentsList);
        mTitles = titles;
    }

    @Override
    public T getItem(int position) {
        return mFragmentsList != null ? mFragmentsList.get(position) : null;
    }

    @Override
    public int getCount() {
        return mFragmentsList != null ? mFragmentsList.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles may be fewer than fragments: with 3 fragments and 2 titles, the third page's
        // title is "".
        return (mTitles != null && position < mTitles.size()) ? mTitles.get(position) : "";
    }
}
