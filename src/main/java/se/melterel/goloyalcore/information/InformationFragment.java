/*
 * Lists information posts from the web API, optionally filtered by category and store id, and
 * titled by an optional argument. Every parameterised newInstance overload goes through the
 * three-argument one. onCreateView reads those arguments and fetches posts only when none are
 * cached yet. The callback stores the list, shows the not-found text when it is empty, and hands
 * the list to the adapter before notifying. Tapping a post either opens its URL in another app or
 * shows the detail fragment. The fragment properties are a static field shared by all instances.
 */
package se.melterel.goloyalcore.information;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Post;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class InformationFragment extends BaseFragment implements InformationAdapter.OnItemClickListener {
    private static final String TAG = InformationFragment.class.getSimpleName();
    private static final String ARG_CATEGORY_NAME = "arg_category_name";
    private static final String ARG_STORE_ID = "arg_store_id";
    private static final String ARG_TITLE = "arg_title";

    private InformationAdapter mAdapter;
    /**
     * This is null until the first fetch succeeds. It stays set when the view is recreated, so
     * later views reuse the cached posts without fetching again.
     */
    private List<Post> mPosts;
    /**
     * The field is static, so setFragmentProperties changes it for every instance.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);
    private TextView mNotFoundText;
    private String mTitle;

    public static InformationFragment newInstance() {
        return new InformationFragment();
    }
    public static InformationFragment newInstance(String title) {
        return newInstance(null, null, title);
    }
    public static InformationFragment newInstance(Integer storeId) {
        return newInstance(null, storeId, null);
    }
    public static InformationFragment newInstance(Integer storeId, String title) {
        return newInstance(null, storeId, title);
    }

    public static InformationFragment newInstance(String category, Integer storeId) {
        return newInstance(category, storeId, null);
    }
    public static InformationFragment newInstance(String category, Integer storeId, String title) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putString(InformationFragment.ARG_CATEGORY_NAME, category);
        args.putString(InformationFragment.ARG_TITLE, title);
        // Bundle.putInt cannot take null, so the key is left out instead. For example,
        // newInstance("news", null) stores no store key, and onCreateView then passes a null store
        // id to getPosts.
        if (storeId != null) {
            args.putInt(InformationFragment.ARG_STORE_ID, storeId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_information, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.information_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        mNotFoundText = (TextView) rootView.findViewById(R.id.information_not_found_textview);
        // The text shows only when a cached list exists and is empty. A null list, meaning not
        // loaded yet, keeps it hidden.
        mNotFoundText.setVisibility(mPosts != null && mPosts.isEmpty() ? View.VISIBLE : View.GONE);
        // On first creation mPosts is null here, so the adapter reports zero rows until setData is
        // called.
        mAdapter = new InformationAdapter(getActivity(), mPosts, this);
        recyclerView.setAdapter(mAdapter);

        String category = null;
        Integer storeId = null;
        if (getArguments() != null) {
            category = getArguments().getString(InformationFragment.ARG_CATEGORY_NAME);
            // getInt returns 0 for a missing key. Checking containsKey first keeps an absent store
            // id as null instead of 0.
            if (getArguments().containsKey(InformationFragment.ARG_STORE_ID)) {
                storeId = getArguments().getInt(InformationFragment.ARG_STORE_ID);
            }
            mTitle = getArguments().getString(InformationFragment.ARG_TITLE);
        }
        // Each fragment instance fetches only once. A recreated view with cached posts skips the
        // network call.
        if (mPosts == null) {
            mGoLoyalCore.getWebApi().getPosts(category, storeId, new ResponseCallback<List<Post>>() {
                @Override
                public void onSuccess(List<Post> posts) {
                    mPosts = posts;
                    if (mPosts.size() == 0) {
                        mNotFoundText.setVisibility(View.VISIBLE);
                    }

                    // setData recomputes the thumbnail flag but does not notify, so the explicit
                    // notifyDataSetChanged is needed to redraw the rows.
                    mAdapter.setData(mPosts);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int statusCode, String body) {
                    // A new ErrorHandler is built from the current activity for each failure.
                    ErrorHandler errorHandler = new ErrorHandler(getActivity());
                    errorHandler.handle(statusCode, body);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // When no title argument was given, the default information title string is used.
            String title = mTitle != null ? mTitle : getString(R.string.information_title);
            getActivity().setTitle(title);
        }
    }

    // Posts with a URL open externally, others show their text in a detail view
    @Override
    public void onItemClick(Post post) {
        if ((post.getUrl() != null && !post.getUrl().isEmpty())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(post.getUrl()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app handles this link, so nothing opens.
            }
        } else {
            // The detail fragment gets the post through its serializable arguments.
            replaceFragment(InformationDetailFragment.newInstance(post));
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    public static void setFragmentProperties(FragmentProperties fragmentProperties) {
        mFragProps = fragmentProperties;
    }
}
