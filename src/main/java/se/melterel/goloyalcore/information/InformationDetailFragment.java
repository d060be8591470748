/*
 * Shows one post's HTML text in a WebView, with a style block built from the core CSS in front of
 * it, and sets the activity title to the post's title. newInstance stores the post as a
 * serializable argument and onCreate reads it back, so the post is recovered whenever the fragment
 * is created from its arguments. The fragment properties live in a static field shared by every
 * instance and can be replaced through setFragmentProperties.
 */
package se.melterel.goloyalcore.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Post;
import se.melterel.goloyalcore.utils.FragmentProperties;

public class InformationDetailFragment extends BaseFragment {
    private static final String TAG = InformationDetailFragment.class.getSimpleName();

    /**
     * This is the argument key for the serialized post.
     */
    private static final String KEY_POST_OBJECT = "terms";
    /**
     * The field is static, so a value set through setFragmentProperties applies to every instance,
     * including ones already created.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);
    private WebView mWebView;
    private Post mPost;

    public static InformationDetailFragment newInstance(Post post) {
        InformationDetailFragment fragment = new InformationDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(InformationDetailFragment.KEY_POST_OBJECT, post);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPost = (Post) getArguments().getSerializable(InformationDetailFragment.KEY_POST_OBJECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_information_details, container, false);

        WebView webView = (WebView) rootView.findViewById(R.id.information_webview);
        if (mPost != null) {
            String text = mPost.getText();
            // When the text is null or empty, nothing is loaded and the WebView stays blank.
            if (text != null && !text.isEmpty()) {
                // Placing the style block before the post text applies the CSS to the whole post
                // body.
                String css = "<style type=\"text/css\">" + mGoLoyalCore.getCss() + "</style>";
                String html = css + text;

                // With a null base URL the WebView uses about:blank as the base, so relative links
                // in the text have nothing to resolve against.
                webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPost != null) {
            // The title is set in onResume so it is restored when the user returns to this
            // fragment from the back stack.
            getActivity().setTitle(mPost.getTitle());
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
