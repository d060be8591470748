/*
 * Shows one list of good deals, chosen by four boolean arguments, and posts the tapped deal on the
 * event bus. onAttach reads the flags and creates the adapter. onViewCreated loads the list on a
 * worker thread and then sets up the ListView on the UI thread. updateList or a
 * GoodDealsListUpdated bus event reloads the adapter's data. The flags are checked in a fixed
 * order, and the first true one picks the DataHandler list type.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.squareup.otto.Subscribe;

import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragment;
import fr.zenrevan.chorus.adapters.GoodDealAdapter;
import fr.zenrevan.chorus.data.DataHandler;
import fr.zenrevan.chorus.eventbus.BusProvider;
import fr.zenrevan.chorus.eventbus.Event;
import fr.zenrevan.chorus.model.light.GoodDealLight;

import java.util.List;

import javax.annotation.concurrent.GuardedBy;

/**
 *  Shows one list of good deals, whose type is chosen by the fragment arguments
 */
public class GoodDealsListFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

    static final String IS_MY_GOOD_DEALS_FRAGMENT_KEY = "is_my_good_deals_fragment_key";
    static final String IS_TICKET_GOOD_DEALS_FRAGMENT_KEY = "is_ticket_deals_fragment_key";
    static final String IS_SHOPS_GOOD_DEALS_FRAGMENT_KEY = "is_shops_good_deals_fragment_key";
    static final String IS_RESTAURANTS_GOOD_DEALS_FRAGMENT_KEY = "is_restaurants_good_deals_fragment_key";
    private boolean mMyGoodDealsListFragment;
    private boolean mTicketGoodDealsListFragment;
    private boolean mShopsGoodDealsListFragment;
    private boolean mRestaurantsGoodDealsListFragment;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private View mEmptyView;
    @GuardedBy("this")
    private List<GoodDealLight> mGoodDealsListLight;

    private GoodDealAdapter mGoodDealAdapter;

    /**
     * Puts the four flags into the fragment arguments, which Android keeps when it re-creates the
     * fragment; the tab host passes exactly one true flag.
     */
    public static GoodDealsListFragment newInstance(boolean myGoodDealsFragment, boolean ticketGoodDealsListFragment, boolean shopsGoodDealsListFragment, boolean restaurantsGoodDealsListFragment) {
        GoodDealsListFragment mGoodDealsListFragment = new GoodDealsListFragment();

        Bundle mBundle = new Bundle();
        mBundle.putBoolean(IS_MY_GOOD_DEALS_FRAGMENT_KEY, myGoodDealsFragment);
        mBundle.putBoolean(IS_TICKET_GOOD_DEALS_FRAGMENT_KEY, ticketGoodDealsListFragment);
        mBundle.putBoolean(IS_SHOPS_GOOD_DEALS_FRAGMENT_KEY, shopsGoodDealsListFragment);
        mBundle.putBoolean(IS_RESTAURANTS_GOOD_DEALS_FRAGMENT_KEY, restaurantsGoodDealsListFragment);
        mGoodDealsListFragment.setArguments(mBundle);
        return mGoodDealsListFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A new adapter is created on every attach, before the flags are read.
        mGoodDealAdapter = new GoodDealAdapter(context);
        // Without arguments all four flags stay false, which makes initGoodDealsList give the
        // adapter a null list.
        if (getArguments() != null) {
            mMyGoodDealsListFragment = getArguments().getBoolean(IS_MY_GOOD_DEALS_FRAGMENT_KEY);
            mTicketGoodDealsListFragment = getArguments().getBoolean(IS_TICKET_GOOD_DEALS_FRAGMENT_KEY);
            mShopsGoodDealsListFragment = getArguments().getBoolean(IS_SHOPS_GOOD_DEALS_FRAGMENT_KEY);
            mRestaurantsGoodDealsListFragment = getArguments().getBoolean(IS_RESTAURANTS_GOOD_DEALS_FRAGMENT_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_good_deals_list, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) findViewById(android.R.id.progress);
        mEmptyView = (View) findViewById(android.R.id.empty);
        // Loading runs off the main thread; the adapter is filled there but is attached to the
        // ListView only after posting back.
        Thread mThread = new Thread() {
            @Override
            public void run() {
                initGoodDealsList();
                // If the fragment was detached while loading, the ListView is not set up and the
                // spinner stays visible.
                if (isAdded()) {
                    mListView.post(new Runnable() {
                        @Override
                        public void run() {
                            initGui();
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };
        mThread.start();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // On click, post the clicked deal on the event bus
        GoodDealLight mGoodDealLight = mGoodDealAdapter.getItem(position);
        // GoodDealsTabHostFragment's @Subscribe method receives this deal and opens its detail
        // screen.
        BusProvider.getInstance().post(mGoodDealLight);
    }

    @Subscribe
    public void onGoodDealsListUpdated(Event.GoodDealsListUpdated ev) {
        // The reload runs on the bus's posting thread; only the toast and the adapter refresh move
        // to the UI thread.
        initGoodDealsList();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.data_updated, Toast.LENGTH_SHORT).show();
                mGoodDealAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initGoodDealsList() {
        List<GoodDealLight> mGoodDealsList = null;
        // The first true flag wins; for example, with both the my-deals and the ticket flags set,
        // only MY_DEALS is loaded.
        if (mMyGoodDealsListFragment) {
            mGoodDealsList = DataHandler.getInstance().loadGoodDealsList(DataHandler.GoodDealsListType.MY_DEALS);
        } else if (mTicketGoodDealsListFragment) {
            mGoodDealsList = DataHandler.getInstance().loadGoodDealsList(DataHandler.GoodDealsListType.COUPON);
        } else if (mShopsGoodDealsListFragment) {
            mGoodDealsList = DataHandler.getInstance().loadGoodDealsList(DataHandler.GoodDealsListType.SHOP);
        } else if (mRestaurantsGoodDealsListFragment) {
            mGoodDealsList = DataHandler.getInstance().loadGoodDealsList(DataHandler.GoodDealsListType.RESTAURANT);
        }

        // The same list is kept in this field and handed to the adapter.
        mGoodDealsListLight = mGoodDealsList;
        mGoodDealAdapter.setGoodDealsList(mGoodDealsList);

    }

    private void initGui() {
        mListView.setEmptyView(mEmptyView);
        mListView.setAdapter(mGoodDealAdapter);
        mListView.setOnItemClickListener(this);
        // Image loading goes on during normal scrolling and pauses only during flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, true);
        mListView.setOnScrollListener(listener);
    }

    /**
     * Retrieve the adapter
     *
     * @return the current adapter
     */
    public GoodDealAdapter getGoodDealAdapter() {
        return mGoodDealAdapter;
    }

    /**
     * Force the reload of the current list
     */
    public void updateList() {
        // Reloads synchronously on the calling thread before notifying the adapter.
        initGoodDealsList();
        mGoodDealAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean registerBus() {
        // Opts into bus registration so the @Subscribe handler above can receive list updates.
        return true;
    }
}
