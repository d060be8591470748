/*
 * Shows the terms text, fetched by the post name "terms", and an approve button. The button swaps
 * a ProfileFragment created with true into the register container. The approve step is added to
 * the back stack, so Back returns to the terms. The loaded post is kept in mPost, so a recreated
 * view shows the text without fetching it again. The button stays disabled only while that fetch
 * is pending.
 */
package se.melterel.goloyalcore.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.models.Post;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.HtmlText;

public class TermsFragment extends BaseFragment {

    private final static String TAG = "TermsFragment";
    private static final String TERMS_POST_NAME = "terms";
    private TextView mTextView;

    private Post mPost;
    private Button mButton;

    private ProfileFragment mProfileFragment;

    /**
     * Static, so the value is shared by every TermsFragment, and setFragmentProperties changes it
     * for all of them.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);

    public static TermsFragment newInstance() {
        TermsFragment fragment = new TermsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_terms, container, false);

        mButton = (Button) view.findViewById(R.id.terms_approve_button);

        getActivity().setTitle(getString(R.string.terms_title));

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user press the Accept button,  continue to Profile creation
                if (mProfileFragment == null) {
                    // Created on the first approval and reused afterwards, so going back and
                    // approving again shows the same ProfileFragment instance.
                    mProfileFragment = ProfileFragment.newInstance(true);
                }

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.register_frag_container, mProfileFragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        mTextView = (TextView) view.findViewById(R.id.terms_text);

        // Starts enabled for the cached case. It is disabled only when the terms still have to be
        // loaded.
        mButton.setEnabled(true);
        if(mPost == null) {
            // disable the button
            mButton.setEnabled(false);
            // Get the terms text

            loadTermsPost();
        } else {
            // The cached post is rendered through HtmlText.fromHtml, the same way as a fresh load.
            mTextView.setText(HtmlText.fromHtml(mPost.getText()));
        }

        return view;

    }

    private void loadTermsPost() {
        // Get the terms
        mGoLoyalCore.getWebApi().getPostByName(TERMS_POST_NAME, new ResponseCallback<Post>() {
            @Override
            public void onSuccess(Post post) {
                // Caching the post lets later onCreateView calls skip the request.
                mPost = post;
                mTextView.setText(HtmlText.fromHtml(mPost.getText()));
                mButton.setEnabled(true);
            }

            @Override
            public void onError(int errorId, String errorMsg) {
                // The button is enabled even on failure, so the user can still continue to the
                // profile without the terms text.
                mButton.setEnabled(true);
                Log.d(TAG, "getProfileProgress call failed: " + errorId + " - " + errorMsg);
                mErrorHandler.handle(errorId, errorMsg);
            }
        });
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    /**
     * Replaces the shared static properties for every instance, including ones already created.
     */
    public static void setFragmentProperties(FragmentProperties fragProps) {
        mFragProps = fragProps;
    }
}
