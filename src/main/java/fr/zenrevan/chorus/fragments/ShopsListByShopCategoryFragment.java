/*
 * Shows shopping shops grouped under their shop categories in an expandable list. The list data is
 * built on a background thread: relations are loaded through DataHandler, filtered to categories
 * under Config.SHOPPING_ID, grouped, sorted, and then handed to the UI thread. The shared map and
 * the sorted category list are read by the inner adapter through synchronized accessors and are
 * only replaced together on the list view's thread. Tapping a shop posts its ShopLight on the
 * event bus, and ShopsTabHostFragment.onShopReceived opens it. Category and shop update events
 * from the bus trigger a reload.
 */
package fr.zenrevan.chorus.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.Config;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.Category;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.model.relations.category.ShopCategoryRelation;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;

public class ShopsListByShopCategoryFragment extends AbstractFragment implements ExpandableListView.OnChildClickListener {
    private ExpandableListView mExpandableListView;
    private ProgressBar mProgressBar;
    private View mEmptyView;

    @GuardedBy("this")
    private Map<Category, List<ShopLight>> mShopsListByShopCategoryMap;

    @GuardedBy("this")
    private List<Category> mShopCategoriesList;

    private ShopsListByShopCategoryAdapter mShopsListByShopCategoryAdapter;

    private static final Comparator<Category> SHOP_CATEGORY_COMPARATOR;
    private static final Comparator<ShopLight> SHOP_COMPARATOR;

    /**
     * Static initializer that defines comparators to use when the shop categories and shops list
     * needs to be sorted.
     */
    static {
        // PRIMARY strength makes the comparison ignore case and accents, so "Électro" and
        // "electro" compare equal; the collator uses the default locale at the time the class
        // loads.
        final Collator COL = Collator.getInstance();
        COL.setStrength(Collator.PRIMARY);

        SHOP_CATEGORY_COMPARATOR = new Comparator<Category>() {
            @Override
            public int compare(Category o1, Category o2) {
                final String title1 = o1.getTitle();
                final String title2 = o2.getTitle();

                // Blank or null titles sort before all others, and two blanks compare equal; for
                // example, "" against "Mode" returns -1, and any other pair falls through to the
                // collator.
                return StringUtils.isBlank(title1) && StringUtils.isBlank(title2)
                        ? 0
                        : StringUtils.isBlank(title1)
                            ? -1
                            : StringUtils.isBlank(title2)
                                ? 1
                                : COL.compare(title1, title2);
            }
        };

        SHOP_COMPARATOR = new Comparator<ShopLight>() {
            @Override
            public int compare(ShopLight o1, ShopLight o2) {
                final String title1 = o1.getTitle();
                final String title2 = o2.getTitle();

                // Uses the same ordering rule as the category comparator: blank titles come first,
                // then collator order.
                return StringUtils.isBlank(title1) && StringUtils.isBlank(title2)
                        ? 0
                        : StringUtils.isBlank(title1)
                            ? -1
                            : StringUtils.isBlank(title2)
                                ? 1
                                : COL.compare(title1, title2);
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Tags the analytics page view on each attach, not on each view creation.
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Shopping_shopping_liste_categorie, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_shops_list_by_shop_category, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mExpandableListView = (ExpandableListView) findViewById(android.R.id.list);
        mEmptyView = findViewById(android.R.id.empty);

        mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // No action on group expansion.
            }
        });

        // The fragment handles child taps itself via onChildClick.
        mExpandableListView.setOnChildClickListener(this);

        mShopsListByShopCategoryAdapter = new ShopsListByShopCategoryAdapter();

        // The load runs first and the indicator setup second; the indicator only needs the list's
        // width, so it does not wait for the data.
        initDataAsync();
        initIndicatorBounds();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // The lookup goes through the adapter, so it uses the same sorted category and shop order
        // as the rows on screen.
        ShopLight shopLight = mShopsListByShopCategoryAdapter.getChild(groupPosition, childPosition);
        // ShopsTabHostFragment subscribes to ShopLight and starts ShopActivity with it. Returning
        // true marks the click as handled.
        BusProvider.getInstance().post(shopLight);
        return true;
    }

    @Override
    public boolean registerBus() {
        return true;
    }

    @Subscribe
    public void onShopCategoriesListUpdated(Event.CategoriesListUpdated e) {
        // Rebuilds the whole grouping from DataHandler rather than patching it, because a category
        // change can move shops between groups.
        initDataAsync();

        // The toast is wrapped in runOnUiThread so it shows on the main thread, whatever thread
        // delivered the event.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.data_updated, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Subscribe
    public void onShopsListUpdated(Event.ShopsListUpdated e) {
        // Any change to the shop list also triggers a full reload, because shops can appear in
        // several categories.
        initDataAsync();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.data_updated, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initDataAsync() {
        // A new thread is started on each call, so repeated update events can run loads at the
        // same time; each load swaps in its own complete map and list.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                // initData queues its data swap on the list view before this method queues the
                // adapter hookup, so the swap runs first. If no relations are loaded, no swap is
                // queued, and the list shows its empty view with zero groups.
                initData();
                mExpandableListView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is attached only on the first load; later loads only notify
                        // it. The empty view is set after the data exists, so it is not shown
                        // during the first load.
                        if (mExpandableListView.getAdapter() == null) mExpandableListView.setAdapter(mShopsListByShopCategoryAdapter);
                        else mShopsListByShopCategoryAdapter.notifyDataSetChanged();
                        mExpandableListView.setEmptyView(mEmptyView);
                        // The progress bar is hidden once the first load ends, whether or not any
                        // data was found.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
            }
        };

        thread.start();
    }

    private void initData() {
        // The method reads every shopping relation; each relation pairs one shop id with one
        // category id.
        List<ShopCategoryRelation> shopCategoryRelationsList = DataHandler.getInstance().loadShopCategoryRelationsList(DataHandler.ShopCategoryRelationsType.ALL_SHOPPING);

        if (shopCategoryRelationsList != null) {
            Map<Category, List<ShopLight>> shopsListByShopCategoryMap = new HashMap<>();
            Category category;
            ShopLight shopLight;
            ArrayList<ShopLight> list;

            for (ShopCategoryRelation shopCategoryRelation : shopCategoryRelationsList) {
                category = DataHandler.getInstance().loadCategory(shopCategoryRelation.getCategoryId());
                // Relations whose category is missing, or whose level-1 category is not the
                // shopping root, are skipped.
                if (category != null && category.getIdLevel1() == Config.SHOPPING_ID) {
                    shopLight = DataHandler.getInstance().loadShopLight(shopCategoryRelation.getShopId());

                    if (shopLight != null) {
                        // Shops are grouped through the Category's equals and hashCode. For
                        // relations (c1,s1), (c1,s2), (c2,s1), the result is {c1:[s1,s2],
                        // c2:[s1]}, so a shop in two categories appears under each, and a repeated
                        // pair adds the shop twice.
                        if (shopsListByShopCategoryMap.containsKey(category)) {
                            shopsListByShopCategoryMap.get(category).add(shopLight);

                        } else {
                            list = new ArrayList<>();
                            list.add(shopLight);
                            shopsListByShopCategoryMap.put(category, list);
                        }
                    }
                }
            }

            // The categories are taken from the map's keys, so empty categories never appear. The
            // order is fixed here because HashMap iteration order is not stable.
            List<Category> shopCategoriesList = new ArrayList<>(shopsListByShopCategoryMap.keySet());
            Collections.sort(shopCategoriesList, SHOP_CATEGORY_COMPARATOR);

            List<ShopLight> shopsList;

            for (Category currentShopCategory : shopCategoriesList) {
                shopsList = shopsListByShopCategoryMap.get(currentShopCategory);
                // Sorts each shop list in place inside the map, before the map is published.
                Collections.sort(shopsList, SHOP_COMPARATOR);
                shopsListByShopCategoryMap.put(currentShopCategory, shopsList);
            }

            // The map and the category list are swapped in together on the list view's thread, and
            // the adapter is notified in the same step.
            final Map<Category, List<ShopLight>> newShopsListByShopCategoryMap = shopsListByShopCategoryMap;
            final List<Category> newShopCategoriesList = shopCategoriesList;
            // Both fields are set on the UI thread together with the notify call, so the adapter
            // never pairs the new list with the old map during a layout pass.
            mExpandableListView.post(new Runnable() {
                @Override
                public void run() {
                    setShopsListByShopCategoryMap(newShopsListByShopCategoryMap);
                    setShopCategoriesList(newShopCategoriesList);
                    mShopsListByShopCategoryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The synchronized accessors let the loading thread's results be published under the same lock
     * that the adapter reads through.
     */
    synchronized public Map<Category, List<ShopLight>> getShopsListByShopCategoryMap() {
        return mShopsListByShopCategoryMap;
    }

    synchronized public void setShopsListByShopCategoryMap(Map<Category, List<ShopLight>> shopsListByShopCategoryMap) {
        this.mShopsListByShopCategoryMap = shopsListByShopCategoryMap;
    }

    synchronized public List<Category> getShopCategoriesList() {
        return mShopCategoriesList;
    }

    synchronized public void setShopCategoriesList(List<Category> shopCategoriesList) {
        this.mShopCategoriesList = shopCategoriesList;
    }

    private class ShopsListByShopCategoryAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            // The group count is the number of map keys, which equals the size of the category
            // list built from them.
            return getShopsListByShopCategoryMap() != null ? getShopsListByShopCategoryMap().size() : 0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Finds the category by its position in the sorted list, then looks up that category's
            // shop list in the map.
            return getShopsListByShopCategoryMap() != null && getShopCategoriesList() != null ? getShopsListByShopCategoryMap().get(getGroup(groupPosition)).size() : 0;
        }

        @Override
        public Category getGroup(int groupPosition) {
            return getShopCategoriesList() != null ? getShopCategoriesList().get(groupPosition) : null;
        }

        @Override
        public ShopLight getChild(int groupPosition, int childPosition) {
            return getShopsListByShopCategoryMap() != null && getShopCategoriesList() != null ? getShopsListByShopCategoryMap().get(getGroup(groupPosition)).get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ShopCategoryViewHolder shopCategoryViewHolder;
            View view;

            // Uses the view-holder pattern: a new cell is inflated and tagged only when there is
            // no recycled view; a recycled view reuses its tagged holder.
            if (convertView == null) {
                shopCategoryViewHolder = new ShopCategoryViewHolder();
                view = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_shop_category, parent, false);

                shopCategoryViewHolder.mTextView = (TextView) view.findViewById(android.R.id.text1);
                shopCategoryViewHolder.mArrowView = (ImageView) view.findViewById(R.id.arrow);

                view.setTag(shopCategoryViewHolder);

            } else {
                view = convertView;
                shopCategoryViewHolder = (ShopCategoryViewHolder) view.getTag();
            }

            Category category = getGroup(groupPosition);

            // A blank category title hides the text view entirely (GONE) instead of showing an
            // empty label.
            if (StringUtils.isNotBlank(category.getTitle())) {
                shopCategoryViewHolder.mTextView.setText(category.getTitle());
                shopCategoryViewHolder.mTextView.setVisibility(View.VISIBLE);
            } else {
                shopCategoryViewHolder.mTextView.setVisibility(View.GONE);
            }

            if (isExpanded) {
                // An expanded group gets the expanded arrow on the center's main color. A
                // collapsed group gets a background color of 0, which is fully transparent ARGB,
                // so a recycled cell does not keep the color.
                shopCategoryViewHolder.mArrowView.setImageResource(R.drawable.app_boutiques_cell_expanded);
                shopCategoryViewHolder.mArrowView.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());

            } else {
                shopCategoryViewHolder.mArrowView.setImageResource(R.drawable.app_boutiques_cell_expand);
                shopCategoryViewHolder.mArrowView.setBackgroundColor(0);
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ShopViewHolder shopViewHolder;
            View view;

            if (convertView == null) {
                shopViewHolder = new ShopViewHolder();
                view = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_shop, parent, false);
                // The left spacer is INVISIBLE rather than GONE, so it still takes up its width
                // and indents shop rows under their category.
                view.findViewById(R.id.leftSpace).setVisibility(View.INVISIBLE);

                shopViewHolder.mTextViewTitle = (TextView) view.findViewById(R.id.text_view_title);
                shopViewHolder.mTextViewAccessLabel = (TextView) view.findViewById(R.id.text_view_access_label);
                shopViewHolder.mViewCatalogs = view.findViewById(R.id.view_catalogs);
                shopViewHolder.mViewGoodDeals = view.findViewById(R.id.view_good_deals);

                view.setTag(shopViewHolder);
            } else {
                view = convertView;
                shopViewHolder = (ShopViewHolder) view.getTag();
            }

            ShopLight shopLight = getChild(groupPosition, childPosition);

            if (StringUtils.isNotBlank(shopLight.getTitle())) {
                shopViewHolder.mTextViewTitle.setText(shopLight.getTitle());
                shopViewHolder.mTextViewTitle.setVisibility(View.VISIBLE);

            } else {
                // A blank title or access label is set to INVISIBLE, not GONE, so the row keeps
                // its height and alignment.
                shopViewHolder.mTextViewTitle.setVisibility(View.INVISIBLE);
            }

            if (StringUtils.isNotBlank(shopLight.getAccessLabel())) {
                shopViewHolder.mTextViewAccessLabel.setText(shopLight.getAccessLabel());
                shopViewHolder.mTextViewAccessLabel.setVisibility(View.VISIBLE);

            } else {
                shopViewHolder.mTextViewAccessLabel.setVisibility(View.INVISIBLE);
            }

            // The good-deals badge is removed from the layout when the shop has no deals; when
            // shown, it takes the center's main color.
            shopViewHolder.mViewGoodDeals.setVisibility(shopLight.hasGoodDeals() ? View.VISIBLE : View.GONE);
            shopViewHolder.mViewGoodDeals.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }

    private static class ShopCategoryViewHolder {
        TextView mTextView;
        ImageView mArrowView;
    }

    private static class ShopViewHolder {
        TextView mTextViewTitle;
        TextView mTextViewAccessLabel;
        View mViewCatalogs;
        View mViewGoodDeals;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initIndicatorBounds() {
        // The indicator bounds depend on the list's width, which is only known after layout, so
        // this waits for the first global layout.
        mExpandableListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int indicatorWidth = 0;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only the drawable's size is read and no bitmap is
                // allocated; outWidth then gives the indicator width.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeResource(App.getAppContext().getResources(), R.drawable.btn_indicator_default, options);
                indicatorWidth = options.outWidth;

                int marginPixelSize = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.default_margin);

                // Places the indicator at the right edge, inset by the default margin. For a width
                // of 1080, a margin of 32 and an indicator of 48, the bounds are 1000 to 1048.
                int indicatorLeft = mExpandableListView.getWidth() - marginPixelSize - indicatorWidth;
                int indicatorRight = mExpandableListView.getWidth() - marginPixelSize;

                // Before API 18 the absolute left/right setter is used; from API 18 the relative
                // start/end setter is used, which takes layout direction into account.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mExpandableListView.setIndicatorBounds(indicatorLeft, indicatorRight);
                } else {
                    mExpandableListView.setIndicatorBoundsRelative(indicatorLeft, indicatorRight);
                }

                // The listener removes itself, so the bounds are computed once and not on every
                // later layout.
                mExpandableListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
}
