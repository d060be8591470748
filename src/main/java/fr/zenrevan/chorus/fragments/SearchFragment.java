/*
 * Searches shops, good deals, news and catalogs for the text typed in a SearchView and shows the
 * matches in one list grouped by kind, under a single header row. Each query change runs
 * processQuery against DataHandler, refills the shared result list, and rebuilds a sparse map of
 * the index where each kind starts. It then updates the header text and notifies the adapter,
 * which draws a section label on every cell whose position is in that map. Shops are searched
 * first, and their ids are passed to the other three loads. A click maps the list position back
 * past the header row and opens the matching activity with the item id as an extra.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.CatalogActivity;
import fr.zenrevan.chorus.activities.GoodDealRectoActivity;
import fr.zenrevan.chorus.activities.NewsActivity;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.model.light.CatalogLight;
import fr.zenrevan.chorus.model.light.GoodDealLight;
import fr.zenrevan.chorus.model.light.NewsLight;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends ListFragment implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener {

    /**
     * These are resolved once, when the class is first initialized, and keep those strings from
     * then on. Each contains a "%@" placeholder that updateQuery replaces with the query text.
     */
    private static final String SEARCH_SUCCEED_HEADER = App.getAppContext().getString(R.string.search_succeed_header);
    private static final String SEARCH_FAILED_HEADER = App.getAppContext().getString(R.string.search_failed_header);

    /**
     * Section labels that fillCell shows above the first cell of each kind of result.
     */
    private static final String SHOP_HEADER = App.getAppContext().getString(R.string.shops);
    private static final String GOOD_DEAL_HEADER = App.getAppContext().getString(R.string.good_deals);
    private static final String NEWS_HEADER = App.getAppContext().getString(R.string.news);
    private static final String CATALOG_HEADER = App.getAppContext().getString(R.string.catalogs);

    /**
     * The list's header row, created in initGui; it is null until the view exists, which is why
     * updateQuery checks it before use.
     */
    private TextView mTextViewHeader;

    /**
     * Last text received by onQueryTextChange and replayed by updateCurrentDealsList; it is null
     * until the first change.
     */
    private String mLastQuery;
    /**
     * Kept so that initGui can apply a header computed before the view was created.
     */
    private String mHeaderText;

    /**
     * Keys are positions in mSearchResultsList where a new Type begins, and values are that Type.
     * For example, 2 shops, no deals and 3 news give key 0 mapped to SHOP and key 2 mapped to
     * NEWS.
     */
    private SparseArray<SearchResult.Type> mSearchResultTypeFirstIndexSparseArray;

    /**
     * The adapter reads this same list, so it is cleared and refilled in place rather than
     * replaced.
     */
    private final List<SearchResult> mSearchResultsList = new ArrayList<SearchResult>();
    private final SearchResultAdapter mSearchResultAdapter = new SearchResultAdapter();

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initGui();
    }

    /**
     * The adapter outlives the view as a field; initGui sets it again, along with a fresh header
     * row, on the next onViewCreated.
     */
    @Override
    public void onDestroyView() {
        setListAdapter(null);
        super.onDestroyView();
    }

    /**
     * When the fragment is shown, the window resizes for the keyboard so results stay reachable,
     * and the page is tagged for analytics each time. When it is hidden, the window stops
     * adjusting.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (getActivity() != null) {
            if (!hidden) {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Recherche, null);
            } else {
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        }
    }

    /**
     * Returning false leaves submit to the SearchView's default handling; results are already
     * refreshed on every text change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Every change runs a full search synchronously; returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(final String query) {
        updateQuery(query);
        mLastQuery = query;
        return true;
    }

    /**
     * Order matters here: the list is refilled first, then the index map is rebuilt from it, and
     * only then is the adapter notified, because getView reads both. The header uses the success
     * text when there is at least one result and the failure text otherwise.
     */
    void updateQuery(String query) {
        final List<SearchResult> searchResults = processQuery(query);
        mSearchResultsList.clear();

        if (searchResults != null) {
            mSearchResultsList.addAll(searchResults);
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Recherche, null);
        }

        // Must follow the refill so that the map's keys match the current list positions.
        mSearchResultTypeFirstIndexSparseArray = initSearchResultTypeIndexSparseArray(mSearchResultsList);

        if (!mSearchResultsList.isEmpty()) {
            // replaceOnce swaps only the first "%@" occurrence for the query.
            mHeaderText = StringUtils.replaceOnce(SEARCH_SUCCEED_HEADER, "%@", query);
        } else {
            mHeaderText = StringUtils.replaceOnce(SEARCH_FAILED_HEADER, "%@", query);
        }

        // warning: update header may not be visible yet
        if (mTextViewHeader != null) {
            mTextViewHeader.setText(mHeaderText);
        }

        // warning: update adapter may not be attached yet
        if (isAdded()) {
            mSearchResultAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The header row sits at position 0 and was added as non-selectable, so clicks normally arrive
     * at positions 1 to n. Subtracting one gives the adapter index; for example, position 3 maps
     * to item 2. Position 0 is passed through unchanged.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // (position - 1) because index 0 is for header
        int elementIndex = (position >= 1) ? position - 1 : position;
        final SearchResult searchResult = mSearchResultAdapter.getItem(elementIndex);

        Intent intent = null;

        // Each kind opens its own activity with the id stored under a kind-specific extra key.
        // Catalogs also need the PDF library; without it a toast is shown and intent stays null,
        // so nothing is started.
        switch (searchResult.mType) {
            case SHOP:
                intent = new Intent(getActivity(), ShopActivity.class);
                intent.putExtra("shop_light_id_key", searchResult.mId);
                break;
            case GOOD_DEAL:
                intent = new Intent(getActivity(), GoodDealRectoActivity.class);
                intent.putExtra("good_deal_light_id_key", searchResult.mId);
                break;
            case NEWS:
                intent = new Intent(getActivity(), NewsActivity.class);
                intent.putExtra("news_light_id_key", searchResult.mId);
                break;
            case CATALOG:
                if (MuPDFCore.isLibraryAvailable()) {
                    intent = new Intent(getActivity(), CatalogActivity.class);
                    intent.putExtra("catalog_light_id_key", searchResult.mId);
                } else {
                    Toast.makeText(getActivity(), R.string.unavailable_pdf_reader, Toast.LENGTH_SHORT).show();
                }
                break;
        }

        if (intent != null) {
            // Good deals are started for a result with request code ON_BACK_LIST_DEALS_SEARCH;
            // every other kind uses a plain start.
            if (searchResult.mType == SearchResult.Type.GOOD_DEAL) {
                startActivityForResult(intent, GoodDealRectoActivity.ON_BACK_LIST_DEALS_SEARCH);
            } else {
                startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds the results from current DataHandler data using mLastQuery, which may still be null
     * if no text has changed yet.
     */
    public void updateCurrentDealsList() {
        updateQuery(mLastQuery);
    }

    /**
     * Results are appended in the fixed order shops, good deals, news, catalogs, so each Type
     * forms one contiguous run. initSearchResultTypeIndexSparseArray and the section labels rely
     * on that grouping. Null lists are skipped, and the returned list is never null.
     */
    private List<SearchResult> processQuery(String query) {
        List<SearchResult> searchResults = new ArrayList<SearchResult>();

        List<ShopLight> shopLightList = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.QUERY, query);

        List<Integer> shopIdList = null;

        // shopIdList stays null, not empty, when no shop matched, and that null is what the other
        // three loads receive.
        if ((shopLightList != null) && (!shopLightList.isEmpty())) {
            shopIdList = new ArrayList<Integer>(shopLightList.size());
            for (ShopLight shopLight : shopLightList) {
                shopIdList.add(Integer.valueOf(shopLight.getId()));
            }
        }

        List<GoodDealLight> goodDealLightList = DataHandler.getInstance().loadGoodDealsList(DataHandler.GoodDealsListType.QUERY, query, shopIdList);
        List<NewsLight> newsLightList = DataHandler.getInstance().loadNewsList(DataHandler.NewsListType.QUERY, query, shopIdList);
        List<CatalogLight> catalogLightList = DataHandler.getInstance().loadCatalogsList(DataHandler.CatalogsListType.QUERY, query, shopIdList);

        if (shopLightList != null) {
            for (ShopLight shopLight : shopLightList) {
                SearchResult searchResult = new SearchResult(shopLight);
                searchResults.add(searchResult);
            }
        }

        if (goodDealLightList != null) {
            for (GoodDealLight goodDealLight : goodDealLightList) {
                SearchResult searchResult = new SearchResult(goodDealLight);
                searchResults.add(searchResult);
            }
        }

        if (newsLightList != null) {
            for (NewsLight newsLight : newsLightList) {
                SearchResult searchResult = new SearchResult(newsLight);
                searchResults.add(searchResult);
            }
        }

        if (catalogLightList != null) {
            for (CatalogLight catalogLight : catalogLightList) {
                SearchResult searchResult = new SearchResult(catalogLight);
                searchResults.add(searchResult);
            }
        }

        return searchResults;
    }

    /**
     * Makes a single pass, recording an index each time the Type differs from the previous one.
     * Since processQuery groups results by kind, this yields one key per non-empty kind. An empty
     * list yields an empty map.
     */
    private SparseArray<SearchResult.Type> initSearchResultTypeIndexSparseArray(List<SearchResult> searchResultList) {
        SparseArray<SearchResult.Type> searchResultTypeFirstIndexSparseArray = new SparseArray<SearchResult.Type>();

        SearchResult.Type previousType = null;

        for (int i = 0; i < searchResultList.size(); i++) {
            if (searchResultList.get(i).mType != previousType) {
                // append suits this loop because keys arrive in increasing order.
                searchResultTypeFirstIndexSparseArray.append(i, searchResultList.get(i).mType);
                previousType = searchResultList.get(i).mType;
            }
        }

        return searchResultTypeFirstIndexSparseArray;
    }

    /**
     * The header is inflated with no parent and added before setListAdapter, which older ListView
     * versions require. Passing false for isSelectable keeps it from being clickable. Any header
     * text computed before the view existed is applied here.
     */
    private void initGui() {
        mTextViewHeader = (TextView) getActivity().getLayoutInflater().inflate(R.layout.layout_header, null);

        if (StringUtils.isNotBlank(mHeaderText)) {
            mTextViewHeader.setText(mHeaderText);
        }

        getListView().setBackgroundColor(getResources().getColor(R.color.white));
        getListView().addHeaderView(mTextViewHeader, null, false);
        getListView().setHeaderDividersEnabled(false);
        getListView().setOnItemClickListener(this);
        setListAdapter(mSearchResultAdapter);
    }

    /**
     * Positions here are indices into mSearchResultsList, with the header row excluded because
     * ListView offsets for it. Item ids are not used and are always 0.
     */
    private class SearchResultAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mSearchResultsList.size();
        }

        @Override
        public SearchResult getItem(final int position) {
            return mSearchResultsList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return 0;
        }

        /**
         * Cells are recycled through a ViewHolder stored in the view's tag. A cell shows a section
         * label when its position is a key in the index map.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_search_result,
                                                                               parent,
                                                                               false);
                viewHolder.mTextViewHeader = (TextView) convertView.findViewById(R.id.text_view_header);
                viewHolder.mLayoutContent = (ViewGroup) convertView.findViewById(R.id.layout_content);
                viewHolder.mTextViewTitle = (TextView) convertView.findViewById(R.id.text_view_title);
                viewHolder.mTextViewSubTitle = (TextView) convertView.findViewById(R.id.text_view_subtitle);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            boolean showHeader = false;

            if (mSearchResultTypeFirstIndexSparseArray != null) {
                if (mSearchResultTypeFirstIndexSparseArray.indexOfKey(position) >= 0) {
                    showHeader = true;
                }
            }

            final SearchResult searchResult = getItem(position);

            fillCell(viewHolder, searchResult, showHeader);

            return convertView;
        }

        /**
         * Recycled cells keep their previous state, so every visibility and background is set in
         * both branches. A missing title uses INVISIBLE to keep its space, while a missing
         * subtitle uses GONE to collapse it; good deals always have no subtitle.
         */
        private void fillCell(ViewHolder viewHolder, SearchResult searchResult, boolean showHeader) {

            if (showHeader) {
                String headerText = null;
                switch (searchResult.mType) {
                    case SHOP:
                        headerText = SHOP_HEADER;
                        break;
                    case GOOD_DEAL:
                        headerText = GOOD_DEAL_HEADER;
                        break;
                    case NEWS:
                        headerText = NEWS_HEADER;
                        break;
                    case CATALOG:
                        headerText = CATALOG_HEADER;
                        break;
                }
                viewHolder.mTextViewHeader.setText(headerText);
                viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
                viewHolder.mLayoutContent.setBackgroundResource(R.drawable.bkg_gradient_search_cell);

            } else {
                viewHolder.mTextViewHeader.setVisibility(View.GONE);
                viewHolder.mLayoutContent.setBackgroundResource(R.drawable.bkg_default_holo);
            }

            if (StringUtils.isNotBlank(searchResult.mTitle)) {
                viewHolder.mTextViewTitle.setText(searchResult.mTitle);
                viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);

            } else {
                viewHolder.mTextViewTitle.setVisibility(View.INVISIBLE);
            }

            if (StringUtils.isNotBlank(searchResult.mSubtitle)) {
                viewHolder.mTextViewSubTitle.setText(searchResult.mSubtitle);
                viewHolder.mTextViewSubTitle.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTextViewSubTitle.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches a cell's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    private static class ViewHolder {
        TextView mTextViewHeader;
        ViewGroup mLayoutContent;
        TextView mTextViewTitle;
        TextView mTextViewSubTitle;
    }

    /**
     * A flattened row built from one of the four light models, with one constructor per model. The
     * subtitle is the access label for shops, the validity date for news and catalogs, and null
     * for good deals.
     */
    private static class SearchResult {

        enum Type {
            SHOP,
            GOOD_DEAL,
            NEWS,
            CATALOG;
        }

        private final int mId;
        private final String mTitle;
        private final String mSubtitle;
        private final Type mType;

        SearchResult(final ShopLight shopLight) {
            mId = shopLight.getId();
            mTitle = shopLight.getTitle();
            mSubtitle = shopLight.getAccessLabel();
            mType = Type.SHOP;
        }

        SearchResult(final GoodDealLight goodDealLight) {
            mId = goodDealLight.getId();
            mTitle = goodDealLight.getTitle();
            mSubtitle = null;
            mType = Type.GOOD_DEAL;
        }

        SearchResult(final NewsLight newsLight) {
            mId = newsLight.getId();
            mTitle = newsLight.getTitle();
            mSubtitle = newsLight.getValidityDate();
            mType = Type.NEWS;
        }

        SearchResult(final CatalogLight catalogLight) {
            mId = catalogLight.getId();
            mTitle = catalogLight.getTitle();
            mSubtitle = catalogLight.getValidityDate();
            mType = Type.CATALOG;
        }
    }
}
