/*
 * Shows the shops of the custom course in a list, using a private adapter defined here. The base
 * class calls initData on a worker thread to read the shops from storage, then runs initGui on the
 * UI thread to style the list and attach the adapter. The adapter reads the fragment's list and
 * selection flag directly, so the base class's notifyDataSetChanged is enough to show removals and
 * checkboxes. It also shows or hides the map bar each time the row count is queried. A tapped shop
 * opens ShopActivity and sends an analytics tag carrying the shop title.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.activities.ShopActivity;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.map.MapActivity;
import fr.zenrevan.chorus.model.CustomCourseElement;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomCourseShopsListFragment extends CustomCourseElementsListFragment<ShopLight> implements AdapterView.OnItemClickListener, View.OnClickListener
{
    /**
     * Filled in place by initData and read by ShopAdapter. The base class removes deleted shops
     * from this same instance.
     */
    private List<ShopLight> mShopsList;
    private View mLayoutTextViewMap;
    /**
     * Created in initGui, so it is null before the posted UI work has run.
     */
    private ShopAdapter mShopAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mEmptyView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mShopsList = new ArrayList<ShopLight>();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_shops_list, container, false);
        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) rootView.findViewById(android.R.id.progress);
        mEmptyView = (TextView) rootView.findViewById(android.R.id.empty);

        mLayoutTextViewMap = rootView.findViewById(R.id.layout_text_view_map);
        mLayoutTextViewMap.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        mLayoutTextViewMap.setOnClickListener(this);

        return rootView;
    }


    @Override
    protected ListView getListView()
    {
        return mListView;
    }


    @Override
    protected ProgressBar getProgressBar()
    {
        return mProgressBar;
    }


    @Override
    protected BaseAdapter getBaseAdapter()
    {
        return mShopAdapter;
    }


    @Override
    protected List<ShopLight> getElementList()
    {
        return mShopsList;
    }


    @Override
    protected CustomCourseElement.ElementType getElementType()
    {
        return CustomCourseElement.ElementType.SHOP;
    }


    @Override
    protected boolean initData()
    {
        mShopsList.clear();

        // Runs on the worker thread. A true result makes the base class show the obsolete-element
        // toast.
        return SharedPreferencesStorage.getCustomCourseShops(mShopsList);
    }


    @Override
    protected void initGui()
    {
        mEmptyView.setText(R.string.not_any_shop_in_custom_course);
        mListView.setEmptyView(mEmptyView);

        mListView.setVerticalScrollBarEnabled(true);
        mListView.setFastScrollEnabled(false);

        // The color resource is loaded as a drawable to paint the row dividers, and the height
        // comes from a dimension resource.
        mListView.setDivider(getResources().getDrawable(R.color.cell_gray));
        mListView.setDividerHeight(getResources().getDimensionPixelOffset(R.dimen.default_sepline_height));

        // Unlike the other two lists, this one adds no image pause-on-scroll listener.
        mShopAdapter = new ShopAdapter();

        mListView.setAdapter(mShopAdapter);
        mListView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // In selection mode, a tap only toggles the checked row.
        if (!mMultipleItemSelectionStart)
        {
            ShopLight shop = mShopAdapter.getItem(position);

            Intent intent = new Intent(getActivity(), ShopActivity.class);
            intent.putExtra("shop_light_key", shop);
            startActivity(intent);

            // The analytics tag is sent after the activity starts and includes the shop title as
            // its TITLE parameter.
            AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Parcours_shopping_liste_boutique_parcours_shopping_parcours_shopping_TITLE,
                    AnalyticsUtils.buildParam("TITLE", shop.getTitle()));
        }
    }


    private class ShopAdapter extends BaseAdapter
    {
        /**
         * Hides the map bar when the list is empty and shows it otherwise. For example, 0 shops
         * gives GONE, and 3 shops gives VISIBLE. The list view calls getCount on each refresh, so
         * this stays current after deletions.
         */
        @Override
        public int getCount()
        {
            int count = mShopsList.size();

            mLayoutTextViewMap.setVisibility((count > 0) ? View.VISIBLE : View.GONE);

            return count;
        }


        @Override
        public ShopLight getItem(int position)
        {
            return mShopsList.get(position);
        }


        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0, so clicks and deletions work by position only.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View cell = null;
            ViewHolder viewHolder = null;

            // A new cell gets its child views looked up once and stored in a holder as the tag. A
            // recycled cell reuses that holder.
            if (convertView == null)
            {
                viewHolder = new ViewHolder();

                cell = LayoutInflater.from(App.getAppContext()).inflate(R.layout.layout_cell_shop, parent, false);
                // The checkbox is looked up under android.R.id.text1 and used only as a plain
                // View.
                viewHolder.mCheckBox = cell.findViewById(android.R.id.text1);
                viewHolder.mTextViewTitle = (TextView) cell.findViewById(R.id.text_view_title);
                viewHolder.mTextViewAccessLabel = (TextView) cell.findViewById(R.id.text_view_access_label);
                viewHolder.mViewCatalogs = (TextView) cell.findViewById(R.id.view_catalogs);
                viewHolder.mViewGoodDeals = cell.findViewById(R.id.view_good_deals);

                cell.setTag(viewHolder);
            }
            else
            {
                cell = convertView;

                viewHolder = (ViewHolder) cell.getTag();
            }

            ShopLight shop = getItem(position);

            // Every bind rewrites each field, so a recycled cell never keeps the previous shop's
            // values.
            fillCell(viewHolder, shop);

            return cell;
        }


        private void fillCell(ViewHolder viewHolder, ShopLight shop)
        {
            // Read on every bind, so the base class's notifyDataSetChanged is enough to show or
            // hide the checkboxes.
            viewHolder.mCheckBox.setVisibility((mMultipleItemSelectionStart) ? View.VISIBLE : View.GONE);

            if (StringUtils.isNotBlank(shop.getTitle()))
            {
                viewHolder.mTextViewTitle.setText(shop.getTitle());
                viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
            }
            else
            {
                // INVISIBLE keeps the row's layout space. The reset is needed because a recycled
                // cell may still show an older title.
                viewHolder.mTextViewTitle.setVisibility(View.INVISIBLE);
            }

            if (StringUtils.isNotBlank(shop.getAccessLabel()))
            {
                viewHolder.mTextViewAccessLabel.setText(shop.getAccessLabel());
                viewHolder.mTextViewAccessLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                // As with the title, a blank label hides the old text while keeping the row's
                // layout.
                viewHolder.mTextViewAccessLabel.setVisibility(View.INVISIBLE);
            }

            // The good-deals marker appears only for shops that have deals, and it is tinted with
            // the center's main color.
            viewHolder.mViewGoodDeals.setVisibility(shop.hasGoodDeals() ? View.VISIBLE : View.GONE);

            viewHolder.mViewGoodDeals.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
        }
    }

    /**
     * Static, so it holds no reference to the fragment. One instance is kept per cell as its tag.
     */
    private static class ViewHolder
    {
        View mCheckBox;
        TextView mTextViewTitle;
        TextView mTextViewAccessLabel;
        TextView mViewCatalogs;
        View mViewGoodDeals;
    }


    @Override
    public void onClick(View view)
    {
        // The map opens only when its library is available. Otherwise a toast is shown.
        if (view == mLayoutTextViewMap)
        {
            if (MapActivity.isLibraryAvailable(getContext()))
            {
                Intent intent = MapActivity.buildWithParamsWithCustomCourseSelected(getActivity());
                startActivity(intent);
            }
            else
            {
                Toast.makeText(getActivity(), R.string.unavailable_map, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
