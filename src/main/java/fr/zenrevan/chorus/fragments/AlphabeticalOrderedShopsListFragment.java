/*
 * Shows an alphabetical list of either restaurants or shopping and service shops, chosen by a
 * fragment argument, with a letter header at the start of each section. onViewCreated starts a
 * thread that loads and sorts the list and computes where each section starts. Only then is the
 * adapter attached on the UI thread. The list and the section map are written by that thread and
 * read by the adapter on the UI thread. Both go through synchronized accessors that lock the
 * fragment. A tap posts the tapped ShopLight on the bus, and a ShopsListUpdated event reloads the
 * list in place.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.light.ShopLight;
import fr.zenrevan.chorus.util.AnalyticsUtils;

import java.text.Normalizer;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;

public class AlphabeticalOrderedShopsListFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = AlphabeticalOrderedShopsListFragment.class.getSimpleName();
    // Members
    private boolean mRestaurantsListFragment;
    /**
     * Null until the first successful load; the adapter treats null as an empty list.
     */
    @GuardedBy("this")
    private List<ShopLight> mShopsList;
    // Position of the first shop of each section, mapped to its header character
    @GuardedBy("this")
    private SparseArray<Character> mFirstCharacterIndexSparseArray;
    // Data layout
    private ListView mListView;
    private ProgressBar mProgressBar;
    private View mEmptyView;
    private AlphabeticalOrderedShopAdapter mAlphabeticalOrderedShopAdapter;
    static final String IS_RESTAURANTS_LIST_FRAGMENT_KEY = "is_restaurants_list_fragment_key";

    /**
     * The flag is stored in the argument Bundle rather than a field, so it survives the fragment
     * being recreated by the system.
     */
    public static AlphabeticalOrderedShopsListFragment newInstance(boolean isRestaurantsListFragment) {
        AlphabeticalOrderedShopsListFragment fragment = new AlphabeticalOrderedShopsListFragment();

        Bundle args = new Bundle();
        args.putBoolean(IS_RESTAURANTS_LIST_FRAGMENT_KEY, isRestaurantsListFragment);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // With no arguments the flag stays false, and the shopping and services list is loaded.
        if (getArguments() != null) {
            mRestaurantsListFragment = getArguments().getBoolean(IS_RESTAURANTS_LIST_FRAGMENT_KEY);
        }
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Shopping_shopping_liste_alphabetique, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter holds no list of its own; every call goes through the synchronized getters.
        // Swapping the list and calling notifyDataSetChanged is therefore enough to refresh it.
        mAlphabeticalOrderedShopAdapter = new AlphabeticalOrderedShopAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shops_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mEmptyView = findViewById(android.R.id.empty);
        mListView.setOnItemClickListener(this);
        // Data initialization task
        new Thread() {
            @Override
            public void run() {
                initData();

                // If the fragment was detached while loading, no UI work is posted, though the
                // loaded data is still kept in the fields.
                if (AlphabeticalOrderedShopsListFragment.this.isAdded()) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            initGui();
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ShopLight shopLight = mAlphabeticalOrderedShopAdapter.getItem(position);
        // The ShopLight itself is the event, so it reaches subscribers whose parameter type is
        // ShopLight.
        BusProvider.getInstance().post(shopLight);
    }

    @Subscribe
    public void onShopsListUpdated(Event.ShopsListUpdated event) {
        // Can run on any thread, since the bus uses ThreadEnforcer.ANY. Data reload and UI work
        // are posted to the main thread, so the list swap and change notice run together.
        mListView.post(new Runnable() {
            @Override
            public void run() {
                initData();
                mAlphabeticalOrderedShopAdapter.notifyDataSetChanged();
            }
        });
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.data_updated, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Init shops ordered list and corresponding indexes for separators
     */
    private void initData() {
        // Sort shops alphabetically
        List<ShopLight> shopsList;
        // Only the fragment's flag picks the list type; the sorting and sectioning below are the
        // same for both.
        if (mRestaurantsListFragment) {
            shopsList = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.ONLY_RESTAURANT);
        } else {
            shopsList = DataHandler.getInstance().loadShopsList(DataHandler.ShopsListType.ONLY_SHOPPING_AND_SERVICES);
        }
        // On a null result the fields keep their previous values, so an already shown list stays
        // as it is.
        if (shopsList != null) {
            // Order on the normalized titles, as the sections use. A null title throws
            // NullPointerException here.
            Collections.sort(shopsList, new Comparator<ShopLight>() {
                @Override
                public int compare(ShopLight lhs, ShopLight rhs) {
                    // The strings compared are uppercased ASCII, so digits and punctuation sort
                    // before letters. Accented titles sort with their base letter: "Éclat" becomes
                    // "ECLAT" and lands among the E's.
                    return normalize(lhs.getTitle()).compareTo(normalize(rhs.getTitle()));
                }
            });
            setShopsList(shopsList);
            setFirstCharacterIndexSparseArray(initFirstCharacterIndexSparseArray(shopsList));
        }
    }

    /**
     * Init first character sparse array, simple a map with index of each first
     * character in shops list foreach section
     *
     * @param shopsList Ordered shops list
     * @return {@link android.util.SparseArray} of first characters and
     * corresponding index in list.
     */
    private SparseArray<Character> initFirstCharacterIndexSparseArray(List<ShopLight> shopsList) {
        // Keys are list positions and values are section characters. append is valid because
        // positions only increase. For normalized titles "3 SUISSES", "ADIDAS", "APPLE", "BOSS",
        // the result is 0→'#', 1→'A', 3→'B'.
        SparseArray<Character> firstCharacterIndexSparseArray = new SparseArray<>();
        // Starting from 0 makes the first item open a section.
        char previousChar = 0;
        String normalizedTitle;
        for (int i = 0; i < shopsList.size(); i++) {
            normalizedTitle = normalize(shopsList.get(i).getTitle());
            // A title that is empty, or made only of non-ASCII characters, normalizes to "" and
            // goes to the '#' section.
            char firstChar = normalizedTitle.isEmpty() ? '#' : normalizedTitle.charAt(0);
            // Every decimal digit maps to '#', so titles starting with any digit share a single
            // section. Other non-letter characters, such as '(', still open their own section.
            if (Character.getType(firstChar) == Character.DECIMAL_DIGIT_NUMBER) {
                firstChar = '#';
            }
            // A section starts only where the character differs from the row before, which relies
            // on the list being sorted by the same normalized form.
            if (firstChar != previousChar) {
                firstCharacterIndexSparseArray.append(i, firstChar);
                previousChar = firstChar;
            }
        }
        return firstCharacterIndexSparseArray;
    }

    /**
     * Removes diacritics and uppercases the given text
     */
    private static String normalize(String in) {
        // NFD splits an accented letter into its base letter plus a combining mark. The regex then
        // drops the mark and any other non-ASCII character, and the rest is uppercased in the
        // default locale.
        String s = Normalizer.normalize(in, Normalizer.Form.NFD);
        return s.replaceAll("[^\\p{ASCII}]", "").toUpperCase(Locale.getDefault());
    }

    /**
     * The synchronized accessors lock on the fragment, so the loader thread's writes are visible
     * to the adapter's reads on the UI thread.
     */
    public synchronized List<ShopLight> getShopsList() {
        return mShopsList;
    }

    public synchronized void setShopsList(List<ShopLight> shopsList) {
        mShopsList = shopsList;
    }

    public synchronized SparseArray<Character> getFirstCharacterIndexSparseArray() {
        return mFirstCharacterIndexSparseArray;
    }

    public synchronized void setFirstCharacterIndexSparseArray(SparseArray<Character> firstCharacterIndexSparseArray) {
        mFirstCharacterIndexSparseArray = firstCharacterIndexSparseArray;
    }

    private void initGui() {
        // The empty view is attached with the adapter, so it can appear only after loading has
        // finished.
        mListView.setAdapter(mAlphabeticalOrderedShopAdapter);
        mListView.setEmptyView(mEmptyView);
    }

    @Override
    public boolean registerBus() {
        return true;
    }

    private class AlphabeticalOrderedShopAdapter extends BaseAdapter {
        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return null != getShopsList() ? getShopsList().size() : 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public ShopLight getItem(int position) {
            return null != getShopsList() ? getShopsList().get(position) : null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            // Every row reports ID 0; onItemClick resolves the shop by position instead.
            return 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;
            if (rowView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(App.getAppContext());
                rowView = inflater.inflate(R.layout.layout_cell_shop, parent, false);
                viewHolder.mTextViewHeader = (TextView) rowView.findViewById(R.id.text_view_header);
                viewHolder.mTextViewTitle = (TextView) rowView.findViewById(R.id.text_view_title);
                viewHolder.mTextViewAccessLabel = (TextView) rowView.findViewById(R.id.text_view_access_label);
                viewHolder.mViewCatalogs = rowView.findViewById(R.id.view_catalogs);
                viewHolder.mViewGoodDeals = rowView.findViewById(R.id.view_good_deals);
                viewHolder.mSepline = rowView.findViewById(R.id.sepline);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            // A row shows a header when its position is a section start, and a separator line when
            // the next row is not a section start and it is not the last row. With keys {0,1,3}
            // and four rows: row 0 gets a header and no line, row 1 a header and a line, row 2
            // neither, and row 3 a header and no line.
            boolean isHeader = getFirstCharacterIndexSparseArray() != null
                    && getFirstCharacterIndexSparseArray().indexOfKey(position) >= 0;
            boolean isSeparator = position != getCount() - 1
                    && (getFirstCharacterIndexSparseArray() == null || getFirstCharacterIndexSparseArray().indexOfKey(position + 1) < 0);
            fillCell(viewHolder, getItem(position), isHeader, isSeparator);
            // Set on every bind, since recycled rows come back from other positions with their
            // earlier state.
            viewHolder.mViewGoodDeals.setBackgroundColor(SharedPreferencesStorage.getCenter().getMainColor());
            return rowView;
        }

        private void fillCell(ViewHolder viewHolder, ShopLight shopLight, boolean isHeader, boolean isSeparator) {
            // A section start with a blank title shows no header at all. The header text is
            // derived from the title again rather than read from the section map: a title starting
            // with a digit, or one that normalizes to "", shows '#'. Any other title shows its
            // first normalized character.
            if (isHeader && StringUtils.isNotBlank(shopLight.getTitle())) {
                if (Character.getType(shopLight.getTitle().charAt(0)) == Character.DECIMAL_DIGIT_NUMBER
                        || normalize(shopLight.getTitle()).isEmpty()) {
                    viewHolder.mTextViewHeader.setText(Character.toString('#'));
                } else {
                    // In order to catch accentuated differently in DB
                    viewHolder.mTextViewHeader.setText(Character.toString('#'));
                    viewHolder.mTextViewHeader.setText(Character.toString(normalize(shopLight.getTitle()).charAt(0)));
                }
                viewHolder.mTextViewHeader.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTextViewHeader.setVisibility(View.GONE);
            }

            if (StringUtils.isNotBlank(shopLight.getTitle())) {
                viewHolder.mTextViewTitle.setText(shopLight.getTitle());
                viewHolder.mTextViewTitle.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the row's layout space when the title or access
                // label is blank.
                viewHolder.mTextViewTitle.setVisibility(View.INVISIBLE);
            }

            if (StringUtils.isNotBlank(shopLight.getAccessLabel())) {
                viewHolder.mTextViewAccessLabel.setText(shopLight.getAccessLabel());
                viewHolder.mTextViewAccessLabel.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTextViewAccessLabel.setVisibility(View.INVISIBLE);
            }
            viewHolder.mViewGoodDeals.setVisibility(shopLight.hasGoodDeals() ? View.VISIBLE : View
                    .GONE);
            viewHolder.mSepline.setVisibility(isSeparator ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Caches a row's child views in its tag, so findViewById runs only when a row is first
     * inflated, not on each reuse.
     */
    private static class ViewHolder {
        TextView mTextViewHeader;
        TextView mTextViewTitle;
        TextView mTextViewAccessLabel;
        View mViewCatalogs;
        View mViewGoodDeals;
        View mSepline;
    }
}
