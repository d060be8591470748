/*
 * Shows the vouchers from the web API in a list or two-column grid through VouchersAdapter,
 * optionally limited to the store ids passed to newInstance. The ids travel as one joined string
 * argument and are parsed back in onCreateView, which also builds the layout manager and adapter
 * and fetches vouchers only if this instance has none yet. onResume refreshes the user's points
 * when logged in and redraws the adapter, and onPause records the scroll position that the next
 * onCreateView restores. Taps on a voucher reach onItemClick.
 */
package se.melterel.goloyalcore.pointsshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.profile.LoginActivity;
import se.melterel.goloyalcore.rest.ApiUtils;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

/**
 * A fragment showing a list (or grid) of vouchers, optionally filtered by store ids.
 */
public class VouchersFragment extends BaseFragment implements VouchersAdapter.OnItemClickListener {

    private static final String TAG = VouchersFragment.class.getSimpleName();

    private static final String ARG_STORE_IDS = "arg_store_ids";
    private static final String ARG_SEPERATOR = ",";
    /**
     * Null means no store filter; an empty list results when the argument string held no ids.
     */
    private List<Integer> mStoreIds;
    /**
     * Kept when the view is recreated on the same instance, so returning to this fragment reuses
     * the loaded list instead of fetching again.
     */
    private List<Voucher> mVouchers;
    /**
     * Static, so the last fetched balance is shared by all instances and seeds a new adapter
     * before getPoints answers.
     */
    private static int mPoints;
    private VouchersAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * First fully visible adapter position at the last onPause; 0 before any pause.
     */
    private int mScrollPos = 0;
    /**
     * Static and shared by all instances; replaced through setFragmentProperties.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    public static VouchersFragment newInstance() {
        return new VouchersFragment();
    }

    public static VouchersFragment newInstance(List<Integer> storeIds) {
        VouchersFragment fragment = new VouchersFragment();
        Bundle args = new Bundle();
        // Stored as a single string because onCreateView reads it back with getString and splits
        // it on the same separator.
        args.putString(ARG_STORE_IDS, ApiUtils.joinIntArray(storeIds, ARG_SEPERATOR));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VouchersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vouchers_list, container, false);

        getActivity().setTitle(getString(R.string.voucher_title));

        // The root of the inflated layout is itself the RecyclerView.
        mRecyclerView = (RecyclerView) view;

        if (getArguments() != null) {
            // Parses the joined ids: "3,7" splits into "3" and "7" and becomes [3, 7]; empty
            // pieces, such as the single "" from an empty string, are skipped.
            List<String> storeStringIds = Arrays.asList(getArguments().getString(ARG_STORE_IDS).split(ARG_SEPERATOR));
            mStoreIds = new ArrayList<>();
            for (String idString : storeStringIds) {
                if (!idString.isEmpty()) {
                    mStoreIds.add(Integer.parseInt(idString));
                }
            }
        } else {
            mStoreIds = null;
        }

        if (mGoLoyalCore.getProperties().isVouchersGridMode()) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            // The header spans the full width of the grid
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Position 0 is the adapter's header; every voucher takes one of the two
                    // columns.
                    return (position == 0) ? 2 : 1;
                }
            });
            mRecyclerView.setLayoutManager(gridLayoutManager);
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        // mVouchers may still be null here; the adapter then keeps its own empty list and shows
        // only the header.
        mAdapter = new VouchersAdapter(getContext(), mVouchers, this);
        mAdapter.setPoints(mPoints);
        mRecyclerView.setAdapter(mAdapter);

        // Fetches only when nothing is cached; success swaps the list into the adapter and
        // redraws, failures are logged and passed to the error handler.
        if(mVouchers == null) {
            mGoLoyalCore.getWebApi().getVouchers(mStoreIds, new ResponseCallback<List<Voucher>>() {
                @Override
                public void onSuccess(List<Voucher> result) {
                    mVouchers = result;
                    mAdapter.setData(mVouchers);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int httpStatusCode, String msg) {
                    Log.d(TAG, "getVouchers call failed: " + httpStatusCode + " - " + msg);
                    mErrorHandler.handle(httpStatusCode, msg);
                }
            });
        }
        mRecyclerView.getLayoutManager().scrollToPosition(mScrollPos);

        return view;
    }


    /**
     * Fetches the balance, stores it in the shared static field and pushes it to the adapter's
     * header, redrawing the list.
     */
    private void getPoints () {
        mGoLoyalCore.getWebApi().getPoints(new ResponseCallback<Integer>() {
            @Override
            public void onSuccess(Integer result) {
                mPoints = result;
                mAdapter.setPoints(mPoints);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int httpStatusCode, String msg) {
                Log.d(TAG, "getPoints call failed: " + httpStatusCode + " - " + msg);
                mErrorHandler.handle(httpStatusCode, msg);
            }
        });
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecyclerView != null) {
            // The cast holds in both modes because GridLayoutManager extends LinearLayoutManager.
            mScrollPos = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Points are requested only for a logged-in user, but the redraw below always runs so the
        // header can switch from login prompt to points after a login on another screen.
        if (mGoLoyalCore.isUserLoggedIn()) {
            getPoints();
        }
        mAdapter.reloadAdapter();
    }

    @Override
    public void onItemClick(Voucher item) {
        // A logged-out user is sent to LoginActivity instead of the details.
        if (mGoLoyalCore.isUserLoggedIn()) {
            replaceFragment(VoucherDetailFragment.newInstance(item));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    /* --------- STATIC METHODS ---------*/
    public static void setFragmentProperties(FragmentProperties fragProps) {
        VouchersFragment.mFragProps = fragProps;
    }
}
