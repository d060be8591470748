/*
 * Shows the saved custom course as three tabs (shops, good deals, catalogs), or, when the stored
 * course size is zero, replaces the tab pager with an HTML message in a WebView. The fragment
 * list, the tab titles and the analytics switch in onPageSelected all use the same order, so a
 * pager position is also a list index. mCurrentFragment and mListEmpty track the selected tab and
 * whether its stored id list is empty; together they decide whether the edit menu item is shown.
 * The edit item starts a multi-choice action mode on the current tab's list. While that mode is
 * active, paging is disabled and the drawer is locked closed.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;

import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.PagerTabsFragment;
import fr.zenrevan.chorus.adapters.PagerTabsFragmentAdapter;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.interfaces.IMultipleChoicesListView;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.TopbarMenuManager;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * A {@link android.support.v4.app.Fragment} to display the current custom course in a Vierpager
 * composed of 3 child fragments.
 * <br>
 * You normally use it like this
 * <pre>{@code
 * new CustomCourseTabHostFragment();
 * }</pre>
 */
public class CustomCourseTabHostFragment extends PagerTabsFragment {

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // MEMBER VARIABLES                                                                          //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    /** A list of fragments which compose this view pager.*/
    private ArrayList<CustomCourseElementsListFragment> mCustomCourseElementsListFragmentsList;
    /** The {@link CustomCourseElementsListFragment} which is currently displayed. */
    private CustomCourseElementsListFragment mCurrentFragment;
    /** The empty view webview. */
    private WebView mEmptyWebView;
    /** The empty view layout. */
    private View mLayoutEmptyView;
    /** A flag to keep the information about whether the list is empty or not. */
    private boolean mListEmpty;
    /** The edit mode menu item. */
    private MenuItem mMenuEdit;

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS                                                                        //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Timber.d("onAttach");
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach");
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Timber.d("onDestroyView");
    }

    @Override
    public boolean registerBus() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts true so the edit item stays hidden until updateOptionMenuIfRequired has read the
        // stored ids for the current tab.
        mListEmpty = true;
        // Without this call onCreateOptionsMenu is never invoked, and the edit item never exists.
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_custom_course_tab_host, container, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // mActivity comes from the base class and may be null here, so the drawer is only closed
        // when it is set.
        if (mActivity != null) {
            mActivity.shouldCloseDrawer();
        }

        // Get ui components.
        mLayoutEmptyView = findViewById(R.id.layout_empty_view);
        // Cast without a check; the layout must declare webview_empty as a WebView.
        mEmptyWebView = (WebView) findViewById(R.id.webview_empty);

        // If the custom course is empty, show the empty view
        if (SharedPreferencesStorage.getPreferencesCustomCourseSize() == 0){
            // Only an entirely empty course gets this view; per-tab emptiness only affects the
            // edit item. Newlines become <br> because the text is rendered as HTML, where plain
            // line breaks collapse.
            final String data = Config.buildTitleContentHTMLString(
                    getActivity().getAssets(),
                    "template_content.html",
                    getString(R.string.empty_custom_course_title),
                    getString(R.string.empty_custom_course).replace("\n", "<br>"));

            // A null base URL and history URL are passed; the HTML string is loaded as UTF-8
            // text/html.
            mEmptyWebView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
            mLayoutEmptyView.setVisibility(View.VISIBLE);
            // mLayoutTabPager belongs to the base class; hiding it leaves only the empty view
            // visible.
            mLayoutTabPager.setVisibility(View.GONE);

            // Analytics tagging
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Parcours_shopping_parcours_shopping_vide, null);
        }

        // Analytics tagging
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Parcours_shopping_parcours_shopping_boutiques, null);
    }

    @Override
    public List<? extends Fragment> getFragmentsList() {
        // Builds a new list on every call, so the field always holds the fragments most recently
        // passed to the adapter. The add order must match the titles in getAdapter and the
        // positions in onPageSelected.
        mCustomCourseElementsListFragmentsList = new ArrayList<>();
        CustomCourseElementsListFragment currentFragment = new CustomCourseShopsListFragment();

        mCustomCourseElementsListFragmentsList.add(currentFragment);
        mCustomCourseElementsListFragmentsList.add(new CustomCourseGoodDealsListFragment());
        mCustomCourseElementsListFragmentsList.add(new CustomCourseCatalogsListFragment());

        // The first tab is the initial selection, and updateOptionMenuIfRequired dereferences
        // mCurrentFragment, so it must be set first.
        mCurrentFragment = currentFragment;
        // When this runs before onCreateOptionsMenu, mMenuEdit is still null and only mListEmpty
        // changes; onCreateOptionsMenu applies it later.
        updateOptionMenuIfRequired();

        return mCustomCourseElementsListFragmentsList;
    }

    @Override
    public void updateCurrentDealsList() {
        int positionCurrentFragment = mViewPager.getCurrentItem();
        // Asks the adapter for the page at the current position and casts it. Precondition: that
        // page must be a GoodDealsListFragment, or the cast throws ClassCastException.
        GoodDealsListFragment goodDealsListFragment = (GoodDealsListFragment) mViewPager.getAdapter().instantiateItem(mViewPager, positionCurrentFragment);
        goodDealsListFragment.updateList();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // IMPLEMENTED METHODS                                                                       //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected PagerTabsFragmentAdapter getAdapter() {
        // Titles are added in the same order as getFragmentsList adds fragments, so each tab label
        // matches its page.
        List<String> tabTitlesList = new ArrayList<>();
        tabTitlesList.add(getString(R.string.shops));
        tabTitlesList.add(getString(R.string.good_deals));
        tabTitlesList.add(getString(R.string.catalogs));

        // Calling getFragmentsList here creates fresh child fragments and resets mCurrentFragment
        // to the shops tab each time an adapter is built.
        return new PagerTabsFragmentAdapter<>(
                getChildFragmentManager(),
                getFragmentsList(),
                tabTitlesList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu");
        // When the left menu is open, nothing is inflated and mMenuEdit keeps its previous value,
        // which may be null.
        if (TopbarMenuManager.getInstance().isLeftMenuOpened())
            return;

        inflater.inflate(R.menu.custom_course, menu);
        mMenuEdit = menu.findItem(R.id.edit);
        // Applies the emptiness computed for the current tab; e.g. no stored shop ids gives
        // mListEmpty true, so the item is hidden.
        mMenuEdit.setVisible(!mListEmpty);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.edit) {
            // Uses the pager position as the list index. The assignment compiles only because
            // CustomCourseElementsListFragment is an IMultipleChoicesListView.
            IMultipleChoicesListView multipleChoicesListView = mCustomCourseElementsListFragmentsList.get(mViewPager.getCurrentItem());
            getActivity().startActionMode(new ModeCallback(multipleChoicesListView));
            return true;
        }
        // Returning false leaves any other menu item to the remaining handlers.
        return false;
    }

    @Override
    public void onPageSelected(int position) {
        // Tab changes re-evaluate emptiness for the new tab's element type before the menu is
        // refreshed.
        mCurrentFragment = mCustomCourseElementsListFragmentsList.get(position);
        updateOptionMenuIfRequired();

        // Analytics tagging
        AnalyticsUtils.KLATPage klat = null;
        // Positions 0, 1 and 2 map to the shops, good deals and catalogs page tags; any other
        // position leaves klat null and nothing is tagged.
        switch (position){
            case 0:
                klat = AnalyticsUtils.KLATPage.KLATPage_Parcours_shopping_parcours_shopping_boutiques;
                break;
            case 1:
                klat = AnalyticsUtils.KLATPage.KLATPage_Parcours_shopping_parcours_shopping_bons_plans;
                break;
            case 2:
                klat = AnalyticsUtils.KLATPage.KLATPage_Parcours_shopping_parcours_shopping_catalogues;
                break;
        }
        if (klat != null)
            AnalyticsUtils.getInstance().tag(klat, null);
    }

    @Override
    protected boolean isSwipeEnabled() {
        return false;
    }

    @Override
    protected int getOffsceenPageLimit() {
        return 3;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // CLASS METHODS                                                                             //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    private void setTabWidgetEnabled(boolean enabled){
        mViewPager.setPagingEnabled(enabled);
    }

    private void updateOptionMenuIfRequired(){
        // Checks the element type against the three known types. If the type matches none of them,
        // mListEmpty keeps its previous value. A size of 0 means empty.
        if (mCurrentFragment.getElementType() == CustomCourseElement.ElementType.SHOP){
            mListEmpty = SharedPreferencesStorage.getCustomCourseShopsAsArrayOfIds().size() <= 0;
        } else if (mCurrentFragment.getElementType() == CustomCourseElement.ElementType.GOOD_DEAL){
            mListEmpty = SharedPreferencesStorage.getCustomCourseDealsAsArrayOfIds().size() <= 0;
        } else if (mCurrentFragment.getElementType() == CustomCourseElement.ElementType.CATALOG){
            mListEmpty = SharedPreferencesStorage.getCustomCourseCatalogsAsArrayOfIds().size() <= 0;
        }

        // Null until onCreateOptionsMenu has inflated the menu, and it stays null if the left menu
        // was open at that time.
        if (mMenuEdit != null)
            mMenuEdit.setVisible(!mListEmpty);
    }

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // ActionMode.Callback                                                                       //
    // /////////////////////////////////////////////////////////////////////////////////////////////

    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        private final IMultipleChoicesListView mIMultipleChoicesListView;

        ModeCallback(IMultipleChoicesListView list) {
            mIMultipleChoicesListView = list;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu){
            // Selection mode is entered on the list first, and then paging and the drawer are
            // locked. This prevents the current tab or the screen from changing while items are
            // selected.
            mIMultipleChoicesListView.onMultipleItemSelectionStart();

            setTabWidgetEnabled(false);
            if (getActivity() instanceof NavigationDrawerActivity)
                ((NavigationDrawerActivity)getActivity()).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mode.setTitle(R.string.select_items);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode){
            // Stops selection mode on the same list that started it, then recomputes emptiness so
            // the edit item reflects the stored ids after the mode ends.
            mIMultipleChoicesListView.onMultipleItemSelectionStop();
            updateOptionMenuIfRequired();

            // Undoes both locks set in onCreateActionMode, in the same order.
            setTabWidgetEnabled(true);
            if (getActivity() instanceof NavigationDrawerActivity)
                ((NavigationDrawerActivity)getActivity()).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu){
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item){
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked){ }
    }
}
