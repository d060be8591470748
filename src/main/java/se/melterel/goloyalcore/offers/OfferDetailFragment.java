/*
 * Shows the details of one offer, which is either passed in serialized or fetched by id through
 * the web API, and then fills the views in populateViews. A tap on the use button leads one of two
 * ways. It either launches the QR scanner, whose result onActivityResult checks against the
 * offer's store, or it opens a confirmation dialog whose OK callback calls useOffer. The outcome
 * of that call goes to launchFeedbackActivity, which picks the screen to show. A favorite button
 * that lives in the activity's toolbar is shown while the fragment is active and toggles the offer
 * through the favorites API and FavoritesManager.
 */
package se.melterel.goloyalcore.offers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.FeedbackActivity;
import se.melterel.goloyalcore.activities.SuccessNoQrActivity;
import se.melterel.goloyalcore.beacons.BeaconEvent;
import se.melterel.goloyalcore.favorites.FavoritesManager;
import se.melterel.goloyalcore.models.FavoritesBody;
import se.melterel.goloyalcore.models.Offer;
import se.melterel.goloyalcore.models.UseOfferBody;
import se.melterel.goloyalcore.qr.Qr;
import se.melterel.goloyalcore.qr.QrScannerActivity;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.store.StoreDetailFragment;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GenericAlertDialog;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.Constants;

/**
 * A fragment representing a single Offer detail screen.
 */
public class OfferDetailFragment extends BaseFragment implements
        GenericAlertDialog.OnDialogFragmentClickListener {

    /**
     * Keys for the two creation arguments and for the offer kept across recreation.
     */
    private static final String ARG_OFFER = "arg_offer";
    private static final String ARG_OFFER_ID = "arg_offer_id";
    private static final String SAVED_OFFER_TAG = "saved_offer_tag";

    public static final String TAG = "OfferDetailFragment";

    /**
     * A value of -1 means no id was supplied, and onCreateView then skips the network load.
     */
    private int mOfferId = -1;
    private Offer mOffer;
    private TextView mTitle;
    private TextView mInfo;
    private TextView mInfoSummary;
    private TextView mExpiration;
    private ImageView mLogo;
    private Button mUseOfferButton;
    private LinearLayout mStoreButton;
    private TextView mStoreText;
    private String mUrlString;
    /**
     * Found in the activity's toolbar rather than in this fragment's layout, so it outlives the
     * fragment and must be hidden again in onPause and onDetach.
     */
    private Button mFavButton;

    /**
     * Static, so a setFragmentProperties call changes the behaviour of every instance, including
     * ones already created.
     */
    private static FragmentProperties mFragProps =
            new FragmentProperties(false, false,
                    false, false);

    /**
     * Creates the fragment for the offer with the given id.
     */
    public static Fragment newInstance(int offerId) {
        // A fragment made this way has no offer yet and fetches it in onCreateView.
        Fragment fragment = new OfferDetailFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_OFFER_ID, offerId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The offer is serialized into the arguments, so it is available again after the fragment is
     * recreated.
     */
    public static Fragment newInstance(Offer offer) {
        Fragment fragment = new OfferDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_OFFER, offer);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public OfferDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only one key is normally present; the missing one yields null for the offer or the -1
        // default for the id.
        if (getArguments() != null) {
            mOffer = (Offer) getArguments().getSerializable(ARG_OFFER);
            mOfferId = getArguments().getInt(ARG_OFFER_ID, -1);
        }

        // Saved state replaces the argument offer, so an offer fetched by id survives recreation
        // without a new request. If it was saved as null while still loading, mOffer stays null
        // and the kept mOfferId triggers a new load.
        if (savedInstanceState != null) {
            mOffer = (Offer) savedInstanceState.getSerializable(SAVED_OFFER_TAG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_OFFER_TAG, mOffer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause hides the shared toolbar button, so it is shown again here under the same
        // conditions that onCreateView uses.
        getActivity().setTitle(getString(R.string.offer_detail_title));
        if (!mFragProps.getHideFavoritesButton() && mGoLoyalCore.getProperties().isFavoritesEnabled()) {
            if (mFavButton != null) {
                mFavButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs the views bound by onCreateView first and does nothing while mOffer is null. It runs
     * from onCreateView or when the load by id succeeds.
     */
    private void populateViews() {
        if (mOffer != null) {
            if (mGoLoyalCore.getProperties().shouldShowStoreButtonOnOffer()) {
                mStoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        replaceFragment(StoreDetailFragment.newInstance(mOffer.getStoreId()));
                    }
                });
            } else {
                mStoreButton.setVisibility(View.GONE);
            }

            updateFavoriteButton();

            // Zero points gives the plain label; for example, 50 points formats the points label
            // with "50".
            if (mOffer.getPoints() == 0) {
                mUseOfferButton.setText(getString(R.string.offer_detail_use_text));
            } else {
                mUseOfferButton.setText(getString(R.string.offer_detail_use_get_points, Integer.toString(mOffer.getPoints())));
            }
            mUseOfferButton.setEnabled(true);
            mUseOfferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOffer.getUseQr()) {
                        launchQrScanner();
                    } else {
                        showOfferDialog();
                    }
                    // Disabled so the offer cannot be used twice while the scanner or dialog is
                    // pending. It is enabled again by onCancelClicked, by onActivityResult and by
                    // the useOffer callbacks.
                    mUseOfferButton.setEnabled(false);
                }
            });

            mTitle.setText(mOffer.getTitle());
            mInfo.setText(mOffer.getSummary());
            mInfoSummary.setText(mOffer.getDescription());
            mStoreText.setText(mOffer.getStore());
            // A null end date shows the no-end-date text instead of a formatted date.
            if (mOffer.getEnddate() != null) {
                mExpiration.setText(String.format(getString(R.string.generic_expiration_date_text), mOffer.getEnddate().toString()));
            } else {
                mExpiration.setText(R.string.generic_no_end_date);
            }
            // A non-empty image fills the frame cropped. Otherwise the logo is shown at the fixed
            // logo dimensions and fitted inside them.
            if (mOffer.getImage() != null && !mOffer.getImage().isEmpty()) {
                mUrlString = mOffer.getImage();
                mLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                mUrlString = mOffer.getLogo();
                mLogo.getLayoutParams().height = (int) getResources().getDimension(R.dimen.offer_logo_height);
                mLogo.getLayoutParams().width = (int) getResources().getDimension(R.dimen.offer_logo_width);
                mLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            GlideImageLoader.load(getActivity(), mUrlString, mLogo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.content_offer_details, container, false);

        mTitle = (TextView) rootView.findViewById(R.id.offer_detail_title);
        mInfo = (TextView) rootView.findViewById(R.id.offer_detail_info);
        mInfoSummary = (TextView) rootView.findViewById(R.id.offer_detail_summary_info);
        mExpiration = (TextView) rootView.findViewById(R.id.offer_detail_expiration_date);
        mLogo = (ImageView) rootView.findViewById(R.id.offer_detail_logo);
        mStoreText = (TextView) rootView.findViewById(R.id.detail_store_text);
        // Looked up in the activity, so each new view replaces the listener on the same shared
        // button.
        mFavButton = (Button) getActivity().findViewById(R.id.toolbar_favorite_button);
        if (!mFragProps.getHideFavoritesButton() && mGoLoyalCore.getProperties().isFavoritesEnabled()) {
            mFavButton.setVisibility(View.VISIBLE);
        }
        // Enabled again here because an earlier tap may have left it disabled.
        mFavButton.setEnabled(true);
        mFavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOffer != null) {
                    if (FavoritesManager.checkIfFavorite(mOffer)) {
                        removeFromFavorites(mOffer);
                    } else {
                        addToFavorites(mOffer);
                    }
                    // Kept disabled until the add or remove call answers; both callbacks enable it
                    // again.
                    mFavButton.setEnabled(false);
                }
            }
        });
        mUseOfferButton = (Button) rootView.findViewById(R.id.offer_detail_use_button);
        mStoreButton = (LinearLayout) rootView.findViewById(R.id.detail_store_button);

        resizeImageFrame(rootView);

        // With an offer the views are filled at once, and with only an id a load starts and keeps
        // the progress dialog up until its callback. When neither is set, the views stay empty.
        if (mOffer != null) {
            populateViews();
        } else if (mOfferId != -1) {
            loadOffer(mOfferId);
        }
        // Hides the progress dialog unless the load by id was just started.
        if (mOffer != null || mOfferId == -1) {
            displayProgressDialog(false);
        }

        return rootView;
    }

    /**
     * Both callbacks hide the progress dialog. On success the fetched offer becomes mOffer and the
     * views are filled.
     */
    private void loadOffer(int offerId) {
        displayProgressDialog(true, null, getString(R.string.generic_loading));
        mGoLoyalCore.getWebApi().getOfferById(offerId,
                new ResponseCallback<Offer>() {
                    @Override
                    public void onSuccess(Offer offer) {
                        displayProgressDialog(false);
                        mOffer = offer;
                        populateViews();
                    }

                    @Override
                    public void onError(int code, String message) {
                        displayProgressDialog(false);
                        mErrorHandler.handle(code, message);
                    }
                });
    }

    /**
     * Show the offer dialog
     */
    public void showOfferDialog() {
        // This fragment is the listener, so OK reaches onOkClicked and cancel reaches
        // onCancelClicked. The dialog is shown with the activity's framework fragment manager.
        GenericAlertDialog.newInstance(this,
                getString(R.string.offer_alert_title),
                getString(R.string.offer_alert_message),
                getString(R.string.generic_yes),
                getString(R.string.generic_cancel),
                null).show(getActivity().getFragmentManager(), "use_offer");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The toolbar button belongs to the activity, so it is hidden here so it does not stay on
        // the next screen.
        if (mFavButton != null) {
            mFavButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mFavButton != null) {
            mFavButton.setVisibility(View.GONE);
        }
    }


    /**
     * Set the image frame height to 2/3 of the display width
     *
     * @param view Rootview of the fragment
     */
    private void resizeImageFrame(View view) {
        FrameLayout imageFrame = (FrameLayout) view.findViewById(R.id.offer_details_image_frame);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // For example, a display 1080 pixels wide gives round(1080 × 0.6666) = 720 pixels of frame
        // height.
        int width = Math.round(size.x * 0.6666f);
        ViewGroup.LayoutParams layoutParams = imageFrame.getLayoutParams();
        layoutParams.height = width;
        imageFrame.setLayoutParams(layoutParams);
    }

    @Override
    public void onNeutralClicked(GenericAlertDialog genericAlertDialog) {
    }

    @Override
    public void onOkClicked(GenericAlertDialog genericAlertDialog) {
        // A non-public offer needs a logged-in user. No call is made in that case, so the use
        // button is enabled again here.
        if (!mOffer.getPublic() && !mGoLoyalCore.isUserLoggedIn()) {
            mErrorHandler.handle(Constants.ERROR_REQUIRES_LOGIN);
            mUseOfferButton.setEnabled(true);
        } else {
            // "none" marks a use without a scan, in contrast to the "qr" body that carries the
            // scanned code.
            UseOfferBody offerBody = new UseOfferBody("none");

            useOffer(offerBody);
        }
    }

    @Override
    public void onCancelClicked(GenericAlertDialog genericAlertDialog) {
        mUseOfferButton.setEnabled(true);
    }

    private void launchQrScanner() {
        final Intent intent = new Intent(getActivity(), QrScannerActivity.class);
        // The prompt text is added only when the offer has a non-empty store name. The request
        // code 1001 is matched in onActivityResult.
        if (mOffer.getStore() != null && !mOffer.getStore().isEmpty()) {
            intent.putExtra("ARG_TEXT", String.format(getString(R.string.qr_scan_offer_text), mOffer.getStore()));
        }
        intent.putExtra("ARG_BEACON_EVENT_TYPE", BeaconEvent.OFFER);
        startActivityForResult(intent, 1001);
    }

    private void useOffer(final UseOfferBody offerBody) {
        displayProgressDialog(true, null, getString(R.string.generic_loading));
        // On success the feedback screen is shown with the default message, and the use button is
        // enabled again.
        mGoLoyalCore.getWebApi().useOffer(mOffer.getId(), offerBody, new ResponseCallback<BasicResponse>() {
            @Override
            public void onSuccess(BasicResponse basicResponse) {
                displayProgressDialog(false);
                launchFeedbackActivity(true, null);
                mUseOfferButton.setEnabled(true);
            }

            @Override
            public void onError(int errorCode, String msg) {
                displayProgressDialog(false);
                mUseOfferButton.setEnabled(true);

                // A bad request shows the failure screen with its default already-used message.
                // Errors outside the four listed codes show the server message on the feedback
                // screen, while those four go to the shared error handler.
                if (errorCode == Constants.ERR_BAD_REQUEST) {
                    OfferDetailFragment.this.launchFeedbackActivity(false, null);
                } else if (errorCode != Constants.ERR_UNAUTHORIZED &&
                        errorCode != Constants.ERR_CONNECTION_FAILURE &&
                        errorCode != Constants.ERR_NO_INTERNET &&
                        errorCode != Constants.ERROR_REQUIRES_LOGIN) {
                    OfferDetailFragment.this.launchFeedbackActivity(false, msg);
                } else {
                    mErrorHandler.handle(errorCode, msg);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanned code is sent only when its store id equals the offer's store id. A
                // mismatch shows the wrong-store message without calling the API.
                Qr qr = (Qr) data.getExtras().getSerializable("qr_extra");
                if (qr.getStoreId() == mOffer.getStoreId()) {
                    UseOfferBody body = new UseOfferBody("qr", qr.getCode());
                    useOffer(body);
                } else {
                    mUseOfferButton.setEnabled(true);
                    launchFeedbackActivity(false, getString(R.string.qr_scan_wrong_store));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled scan may carry a message from the scanner, which is then shown as a
                // failure. The use button is enabled again either way.
                if (data != null) {
                    String msg = data.getStringExtra("message_extra");
                    if (msg != null) {
                        launchFeedbackActivity(false, msg);
                    }
                }
                mUseOfferButton.setEnabled(true);
            }
        }
    }

    /**
     * Add the offer to the user's favorites
     *
     * @param offer Offer to add
     */
    private void addToFavorites(final Offer offer) {
        // A null offer id sends an empty id list.
        ArrayList<Integer> offerIds = new ArrayList<>();
        if (offer.getId() != null) {
            offerIds.add(offer.getId());
        }
        mGoLoyalCore.getWebApi().updateFavorites(
                new FavoritesBody(null, offerIds, null),
                new ResponseCallback<BasicResponse>() {
                    @Override
                    public void onSuccess(BasicResponse basicResponse) {
                        // The local favorite state changes only after the server confirms, and
                        // then the icon is redrawn.
                        FavoritesManager.updateFavorite(offer, true);
                        updateFavoriteButton();
                        mFavButton.setEnabled(true);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        mFavButton.setEnabled(true);
                        mErrorHandler.handle(errorCode, msg);
                    }
                }
        );
    }

    /**
     * Remove the offer from the user's favorites
     *
     * @param offer Offer to remove
     */
    private void removeFromFavorites(final Offer offer) {
        ArrayList<Integer> offerIds = new ArrayList<>();
        if (offer.getId() != null) {
            offerIds.add(offer.getId());
        }
        mGoLoyalCore.getWebApi().deleteFavorites(
                new FavoritesBody(null, offerIds, null),
                new ResponseCallback<BasicResponse>() {
                    @Override
                    public void onSuccess(BasicResponse basicResponse) {
                        FavoritesManager.updateFavorite(offer, false);
                        updateFavoriteButton();
                        mFavButton.setEnabled(true);
                    }

                    @Override
                    public void onError(int errorCode, String msg) {
                        mFavButton.setEnabled(true);
                        mErrorHandler.handle(errorCode, msg);
                    }
                }
        );
    }

    /**
     * Show a filled or bordered favorite icon depending on whether the offer is a favorite
     */
    private void updateFavoriteButton() {
        // Does nothing when favorites are disabled, leaving the button background unchanged.
        if (mGoLoyalCore.getProperties().isFavoritesEnabled()) {
            if (FavoritesManager.checkIfFavorite(mOffer)) {
                mFavButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_filled_white_24dp));
            } else {
                mFavButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_border_white_24dp));
            }
        }
    }

    /**
     * Launch feedback activity after use offer call
     *
     * @param success Use offer api call success or not
     * @param msg     Message to show, or null for the default message
     */
    @Override
    public void launchFeedbackActivity(boolean success, String msg) {
        // A successful use of a non-QR offer opens the dedicated success screen with the offer.
        // Every other case opens FeedbackActivity with the success flag. An explicit message wins;
        // otherwise success chooses between the plain and points text, and failure uses the
        // already-used text.
        if (success && !mOffer.getUseQr()) {
            Intent intent = new Intent(getActivity(), SuccessNoQrActivity.class);
            intent.putExtra("arg_offer", mOffer);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), FeedbackActivity.class);
            intent.putExtra("success", success);
            if (msg != null) {
                intent.putExtra("msg", msg);
                startActivity(intent);
                return;
            }
            if (success) {
                if (mOffer.getPoints() == 0) {
                    intent.putExtra("msg", getString(R.string.offer_used_info));
                } else {
                    intent.putExtra("msg", getString(R.string.offer_used_info_points, Integer.toString(mOffer.getPoints())));
                }
            } else {
                intent.putExtra("msg", getString(R.string.offer_already_used));
            }

            startActivity(intent);
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    /**
     * Replaces the static properties shared by all instances.
     */
    public static void setFragmentProperties(FragmentProperties mFragProps) {
        OfferDetailFragment.mFragProps = mFragProps;
    }
}
