/*
 * Hosts a tabbed pager of challenge lists: an ongoing tab, a favorites tab only when the GoPlay
 * config enables favorites, and an all tab, each a ChallengesListFragment built once in onCreate.
 * The pager is attached and the tabs are styled in onCreateView. Selecting a tab asks that list to
 * load if its data is stale. The child lists forward item clicks and favorite toggles to this
 * fragment. A click opens the challenge's detail fragment, and a favorite toggle marks the other
 * tabs' data stale.
 */
package se.melterel.goloyalcore.goplay.challenges;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.models.Challenge;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class ChallengesFragment extends BaseFragment implements ChallengesAdapter.OnItemClickListener {

    private static final String TAG = "ChallengesFragment";

    /**
     * Built in onCreate and attached to the pager in onCreateView, so onCreate must run first.
     */
    private ViewPagerAdapter mAdapter;
    private ViewPager mViewPager;

    public ChallengesFragment() {
        // Required empty public constructor
    }

    public static ChallengesFragment newInstance() {
        ChallengesFragment fragment = new ChallengesFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new ViewPagerAdapter(getChildFragmentManager());
        // The position argument is the tab index the child later reports back through
        // onFavoriteChange.
        mAdapter.addFragment(ChallengesListFragment.newInstance(ChallengesListFragment.MODE_ONGOING, 0),
                getString(R.string.goplay_challenges_ongoing));
        if (GoPlay.getInstance().getConfig().isFavoritesEnabled()) {
            mAdapter.addFragment(ChallengesListFragment.newInstance(ChallengesListFragment.MODE_FAVORITES, 1),
                    getString(R.string.goplay_challenges_favorites));
        }
        // The count so far gives the correct index: 2 when the favorites tab was added, otherwise
        // 1.
        mAdapter.addFragment(ChallengesListFragment.newInstance(ChallengesListFragment.MODE_ALL, mAdapter.getCount()),
                getString(R.string.goplay_challenges_all));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_challenges, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.goplay_challenges_pager);
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.goplay_challenges_tabs);

        mViewPager.setAdapter(mAdapter);
        // With at most three tabs, a limit of two keeps every list fragment and its view alive
        // whichever tab is shown.
        mViewPager.setOffscreenPageLimit(2);
        tabLayout.setSelectedTabIndicatorColor(GoPlay.getInstance().theme.color_2.secondary);
        tabLayout.setupWithViewPager(mViewPager);

        // Each tab gets a custom view inflated from goplay_tab_textview, styled with the theme's
        // bold font, and then the adapter's title.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                View tabView = LayoutInflater.from(getContext()).inflate(R.layout.goplay_tab_textview, null);
                // The cast assumes the layout's root view is itself a TextView.
                TextView textView = (TextView) tabView;
                textView.setTypeface(GoPlay.getInstance().theme.font.bold);
                tab.setCustomView(textView);
                tab.setText(mAdapter.getPageTitle(i));
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tabs load lazily: a list invalidated by a favorite change reloads only when the
                // user returns to it.
                mAdapter.loadFragmentDataIfNeeded(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        showBackButton(true);
        setTitle(getString(R.string.goplay_challenges_title));
    }

    @Override
    public void onItemClick(Challenge challenge) {
        replaceFragment(ChallengeDetailFragment.newInstance(challenge));
    }

    @Override
    public void onFavoriteChange(int pos) {
        // pos is the reporting child's tab index, or -1 to mean the current page.
        mAdapter.invalidateFragmentData(pos);
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }

    /**
     * Holds the prebuilt list fragments with their titles in two parallel lists at the same
     * indices. Being an inner class, it reads the outer mViewPager when invalidating.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<ChallengesListFragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        public void loadFragmentDataIfNeeded(int position) {
            mFragmentList.get(position).loadDataIfNeeded();
        }

        /**
         * Invalidates every tab except pos, because that tab already shows the change. Example
         * with three tabs: a toggle on tab 0 while tab 0 is shown invalidates tabs 1 and 2 and
         * reloads nothing. The same toggle reported while tab 2 is shown invalidates tabs 1 and 2
         * and then reloads tab 2.
         */
        public void invalidateFragmentData(int pos) {
            if (pos == -1) {
                pos = mViewPager.getCurrentItem();
            }
            for (int i = 0; i < mFragmentList.size(); i++) {
                if (pos != i) {
                    Log.d(TAG, "invalidateFragmentData: " + i);
                    mFragmentList.get(i).invalidateData();
                }
            }

            // The current page was just invalidated and no tab-selected event will follow, so it
            // is reloaded here.
            if (pos != mViewPager.getCurrentItem()) {
                Log.d(TAG, "invalidateFragmentData: forcing reloadd");
                mFragmentList.get(mViewPager.getCurrentItem()).loadDataIfNeeded();
            }

        }

        @Override
        public ChallengesListFragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(ChallengesListFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }
}
