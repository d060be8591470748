/*
 * Lets the user type a gift card code, sends it as an AddPresentCardRequest through the host
 * activity's SpiceManager, and on a success status swaps a PresentCardResultFragment into a
 * container. onAttach takes the SpiceManager from the host. When the content root is short, it
 * also switches the window to adjust-resize and listens to layouts so the header image hides while
 * the keyboard takes space. onDetach undoes that and cancels any pending request. Only one request
 * is tracked at a time, and a new tap cancels the previous one before sending. The nested Response
 * classes carry Gson @SerializedName mappings for the reply's status and result fields.
 */
package fr.zenrevan.chorus.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;
import fr.zenrevan.chorus.App;
import fr.zenrevan.chorus.R;
import fr.zenrevan.chorus.abstracts.AbstractFragmentWithDefaultTopBarre;
import fr.zenrevan.chorus.data.SharedPreferencesStorage;
import fr.zenrevan.chorus.interfaces.IRobospiceActivity;
import fr.zenrevan.chorus.interfaces.NavigationDrawerActivity;
import fr.zenrevan.chorus.net.AddPresentCardRequest;
import fr.zenrevan.chorus.util.AnalyticsUtils;
import fr.zenrevan.chorus.util.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class PresentCardFragment extends AbstractFragmentWithDefaultTopBarre implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * A content root measured shorter than this, in pixels, gets adjust-resize and the layout
     * listener. For example, a 700-pixel root qualifies, while an 800-pixel root does not.
     */
    private static final int MAX_HEIGHT_TO_ADJUST_RESIZE = 800;

    /**
     * Taken from the host activity in onAttach and used both to execute and to cancel the gift
     * card request.
     */
    private SpiceManager mSpiceManager;

    private EditText mEditText;
    private Button mButton;
    private SmoothProgressBar mProgressBar;

    private ImageView mImageView;
    private ViewGroup mLayoutMedia;
    private ProgressBar mProgressMedia;

    private View mActivityRootView;

    /**
     * Holds the last request sent, or null before the first send. It is kept so the request can be
     * cancelled on a new tap or on detach.
     */
    private AddPresentCardRequest mPresentCardRequest;

    private boolean mAdjustResizeSet;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host without a SpiceManager makes attaching fail at once, rather than failing later on
        // the first tap.
        if (!(context instanceof IRobospiceActivity)) {
            throw new IllegalArgumentException(context.getClass().getSimpleName() + " must implement IRobospiceActivity.");
        } else {
            mSpiceManager = ((IRobospiceActivity) context).getSpiceManager();
        }


        // This is the activity's content view, not this fragment's layout. Comparing its height
        // with the window root's height gives the keyboard estimate in onGlobalLayout.
        mActivityRootView = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);

        // Resize mode and the layout listener are only set up for short roots. onDetach reads
        // the recorded outcome so it undoes exactly what was done here.
        mAdjustResizeSet = mActivityRootView.getMeasuredHeight() < MAX_HEIGHT_TO_ADJUST_RESIZE;
        if (mAdjustResizeSet) {
            mActivityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        // Tags the gift card page in analytics each time the fragment is attached.
        AnalyticsUtils.getInstance().tag(AnalyticsUtils.KLATPage.KLATPage_Carte_cadeau, null);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_present_card, container, false);

        mLayoutMedia = (ViewGroup) rootView.findViewById(R.id.layout_media);

        mEditText = (EditText) rootView.findViewById(android.R.id.edit);
        mButton = (Button) rootView.findViewById(android.R.id.button1);

        mProgressBar = (SmoothProgressBar) rootView.findViewById(android.R.id.progress);
        // Tints the request progress bar with the current center's main color.
        mProgressBar.setSmoothProgressDrawableColor(SharedPreferencesStorage.getCenter().getMainColor());

        mProgressMedia = (ProgressBar) rootView.findViewById(R.id.progress_media);
        mImageView = (ImageView) rootView.findViewById(R.id.image_view_media);
        String url = SharedPreferencesStorage.getCenter().getGiftCardImageUrl();

        // Loads asynchronously. A failure hides the whole media block, while a success hides the
        // spinner and shows the image on a white background.
        ImageLoader.getInstance().displayImage(url, mImageView, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Toast.makeText(getActivity(), R.string.cannot_display_image_msg, Toast.LENGTH_SHORT).show();
                mLayoutMedia.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                mProgressMedia.setVisibility(View.GONE);
                mImageView.setBackgroundColor(Color.WHITE);
                mImageView.setVisibility(View.VISIBLE);
            }
        });


        mButton.setOnClickListener(this);

        // Only hosts implementing NavigationDrawerActivity are told which field is being edited.
        if (getActivity() instanceof NavigationDrawerActivity) {
            ((NavigationDrawerActivity) getActivity()).setCurrentEditText(mEditText);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Closes the keyboard tied to the code field before the view is torn down.
        UiUtils.hideKeyboard(getActivity(), mEditText);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Outcome recorded in onAttach. The listener and resize mode are undone only if they were set.
        if (mAdjustResizeSet) {
            // Sets adjust-nothing rather than restoring the mode the window had before onAttach.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mActivityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        if (mPresentCardRequest != null) {
            // Listeners are muted before the cancel, so a reply arriving after detach never
            // reaches PresentCardRequestListener, which calls getActivity().
            mSpiceManager.dontNotifyRequestListenersForRequest(mPresentCardRequest);
            mSpiceManager.cancel(mPresentCardRequest);
        }

        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // The send button is the only view registered with this listener.
        if (view == mButton) {
            shouldSendPresentCardRequest();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Root height minus content height. For example, 1920 - 1100 = 820 is above 150, so the
        // image is hidden, while a difference of 100 shows it.
        int heightDiff = mActivityRootView.getRootView().getHeight() - mActivityRootView.getHeight();
        // The listener is added in onAttach, so layouts can fire before onCreateView has set the
        // image view.
        if (mImageView != null) {
            if (heightDiff > 150) {
                //Keyboard open
                mImageView.setVisibility(View.GONE);
            } else {
                //Keyboard close
                mImageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Validates the typed code, checks connectivity, then sends the request and shows the progress
     * bar. Each failing check shows a toast instead.
     */
    private void shouldSendPresentCardRequest() {

        // A tap while a request is pending cancels and mutes the old one, so only the newest reply
        // updates the screen.
        if (mPresentCardRequest != null) {
            mSpiceManager.dontNotifyRequestListenersForRequest(mPresentCardRequest);
            mSpiceManager.cancel(mPresentCardRequest);
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // Empty or whitespace-only input shows the hint and sends nothing. Any other text is sent
        // as typed, without trimming.
        if (StringUtils.isBlank(mEditText.getText().toString())) {
            Toast.makeText(getActivity(), R.string.present_card_hint, Toast.LENGTH_SHORT).show();
        } else if (App.isConnectedOrConnecting()) {
            // Stored before execute so that a later tap or onDetach can cancel this exact request.
            mPresentCardRequest = new AddPresentCardRequest(mEditText.getText().toString());
            mSpiceManager.execute(mPresentCardRequest, new PresentCardRequestListener());
            UiUtils.hideKeyboard(getActivity(), mEditText);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(getActivity(), R.string.network_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the request's outcome. Both the failure and success paths hide the progress bar.
     */
    private class PresentCardRequestListener implements RequestListener<Response> {

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            Toast.makeText(getActivity(), R.string.generic_error_msg, Toast.LENGTH_SHORT).show();
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onRequestSuccess(Response response) {
            // Status code 0 means success. Any other code shows the server message, or the generic
            // error when that message is blank.
            if (response.mStatus.mCode == Response.SUCCESS_CODE) {
                UiUtils.hideKeyboard(getActivity(), mEditText);
                // newInstance rejects a null balance or validity date with a NullPointerException.
                PresentCardResultFragment presentCardResultFragment = PresentCardResultFragment.newInstance(response.mResult.mCredit, response.mResult.mValidityDate);
                // Added to the back stack, so Back removes the result and returns to the entry
                // form.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.present_card_result_container, presentCardResultFragment)
                        .addToBackStack(null)
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .commit();
            } else {
                String msg = getString(R.string.generic_error_msg);
                if (StringUtils.isNotBlank(response.mStatus.mMessage)) {
                    msg = response.mStatus.mMessage;
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Reply shape for the gift card request: a status with a code and message, plus a result with
     * the balance and validity date.
     */
    public static class Response {
        private static final int SUCCESS_CODE = 0;
        @SerializedName("status")
        private Status mStatus;
        @SerializedName("result")
        private Result mResult;

        public static class Status {
            @SerializedName("code")
            private int mCode;
            @SerializedName("message")
            private String mMessage;
        }

        public static class Result {
            /**
             * The JSON keys solde and dateValidite fill mCredit and mValidityDate, and both are
             * kept as strings.
             */
            @SerializedName("solde")
            private String mCredit;
            @SerializedName("dateValidite")
            private String mValidityDate;
        }
    }
}
