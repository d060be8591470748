/*
 * Shows a vertical list of posts fetched once from the web API and keeps them in a static list, so
 * later instances reuse them without another request. onCreateView inflates the list, reads the
 * screen metrics the adapter uses to size images, and hands the adapter the cached list. Only when
 * that cache is still null does it call the API; on success it stores the response and pushes it
 * into the current adapter. Fragment properties are also static, so setFragmentProperties changes
 * them for every instance.
 */
package se.melterel.goloyalcore.inspiration;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.InstaPost;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class InspirationFragment extends BaseFragment {

    /*========================================== STATIC ====================================*/
    private static final String TAG = InspirationFragment.class.getSimpleName();

    public static InspirationFragment newInstance() {
        return new InspirationFragment();
    }

    /*=========================================== MEMBERS ==================================*/
    private InspirationAdapter mAdapter;

    /**
     * Static, so fetched posts outlive this fragment; once non-null, no later onCreateView sends a
     * request.
     */
    private static List<InstaPost> mInstaPosts;

    /**
     * Default shared by all instances until setFragmentProperties replaces it.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    /*========================================== METHODS ===================================*/
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_inspiration_list, container, false);

        // Get display info
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        // The adapter uses widthPixels from these metrics as each image's height, so images come
        // out square.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Setup RecyclerView
        final RecyclerView recyclerView = (RecyclerView) view;
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The list may still be null here; the adapter then reports zero items until setData
        // supplies posts.
        mAdapter = new InspirationAdapter(getContext(), mInstaPosts, displayMetrics);

        recyclerView.setAdapter(mAdapter);

        // Get data.
        if ( null == mInstaPosts ) {
            mGoLoyalCore.getWebApi().getInspiration(new ResponseCallback<List<InstaPost>>() {
                @Override
                public void onSuccess(List<InstaPost> response) {
                    // The static cache is written first so fragments created afterwards skip the
                    // request.
                    mInstaPosts = response;
                    mAdapter.setData(mInstaPosts);
                    // setData only swaps the list reference, so this notify is what makes the rows
                    // redraw.
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int code, String message) {
                    Log.d(TAG, "getInspiration call failed: " + code + " - " + message);
                    // On failure the cache stays null, so the next onCreateView tries the request
                    // again.
                    mErrorHandler.handle(code, message);
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().setTitle(R.string.inspiration_title);
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(final FragmentProperties props ) {
        mFragProps = props;
    }
}
