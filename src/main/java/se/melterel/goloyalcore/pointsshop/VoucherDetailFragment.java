/*
 * Shows one voucher's details and lets the user buy or use it. The voucher comes from saved state,
 * from the arguments, or from a fetch by id, and populateViews fills the views and enables the
 * button. A button tap runs checkPoints. For a priced voucher it first asks the web API for the
 * user's points. It then either starts the QR scanner, whose result onActivityResult checks
 * against the voucher's store, or shows a confirmation dialog whose OK button calls buyVoucher.
 * buyVoucher posts the purchase and passes the outcome to launchFeedbackActivity. The button is
 * disabled from the tap until one of these paths finishes and enables it again.
 */
package se.melterel.goloyalcore.pointsshop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.activities.FeedbackActivity;
import se.melterel.goloyalcore.activities.SuccessNoQrActivity;
import se.melterel.goloyalcore.beacons.BeaconEvent;
import se.melterel.goloyalcore.models.BuyVoucherBody;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.profile.ProfileFragment;
import se.melterel.goloyalcore.qr.Qr;
import se.melterel.goloyalcore.qr.QrScannerActivity;
import se.melterel.goloyalcore.responses.UseVoucherResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.store.StoreDetailFragment;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GenericAlertDialog;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.Constants;

public class VoucherDetailFragment extends BaseFragment implements GenericAlertDialog.OnDialogFragmentClickListener {
    public static final String TAG = VoucherDetailFragment.class.getSimpleName();
    public static final String ARG_QUIT_ON_USE = "arg_quit_on_use";
    public static final String ARG_VOUCHER = "arg_voucher";
    public static final String ARG_VOUCHER_ID = "arg_voucher_id";
    private static final String SAVED_VOUCHER_TAG = "saved_voucher_tag";
    private static final String SAVED_QUIT_ON_USE_TAG = "saved_quit_on_use_tag";
    /**
     * Static and shared by every instance; setFragmentProperties replaces it for all of them.
     */
    private static FragmentProperties mFragProps = new FragmentProperties(false, false, false, false);
    private TextView mInfo, mExpiration, mInfoSummary, mStoreText, mQuantity, mTitle;
    private Button mVoucherButton;
    /**
     * When true, a successful purchase pops the whole back stack before the feedback screen opens.
     */
    private boolean mQuitOnUse = false;
    private ImageView mLogo;
    private String mUrlString;
    private Voucher mVoucher = null;
    /**
     * -1 means no id was given and matches the default used when reading the arguments, so
     * onCreateView then neither populates nor loads.
     */
    private int mVoucherId = -1;
    private LinearLayout mStoreButton;

    /**
     * Id-only variant: no voucher object is stored, so onCreateView fetches it through
     * loadVoucher.
     */
    public static Fragment newInstance(int id) {
        Fragment fragment = new VoucherDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_VOUCHER_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance(Voucher voucher) {
        return newInstance(voucher, false);
    }

    /**
     * The single-argument overload passes false here.
     */
    public static Fragment newInstance(Voucher voucher, boolean quitOnUse) {
        Fragment fragment = new VoucherDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(VoucherDetailFragment.ARG_VOUCHER, voucher);
        args.putBoolean(ARG_QUIT_ON_USE, quitOnUse);
        fragment.setArguments(args);
        return fragment;
    }

    public VoucherDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mVoucher = (Voucher) getArguments().getSerializable(ARG_VOUCHER);
            mVoucherId = getArguments().getInt(ARG_VOUCHER_ID, -1);
            mQuitOnUse = getArguments().getBoolean(ARG_QUIT_ON_USE, false);
        }
        // Saved state is read after the arguments and wins. A voucher fetched by id therefore
        // survives recreation without a new fetch. If the fetch had not finished, the saved value
        // is null and mVoucherId from the arguments triggers a reload.
        if (savedInstanceState != null) {
            mVoucher = (Voucher) savedInstanceState.getSerializable(SAVED_VOUCHER_TAG);
            mQuitOnUse = savedInstanceState.getBoolean(SAVED_QUIT_ON_USE_TAG);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.voucher_detail_title));

        // A price of exactly 0 marks a reward and selects the reward title. A voucher still
        // loading (null) gets the normal title, and the title is not set again after the load
        // finishes.
        if (mVoucher == null || mVoucher.getPrice() != 0) {
            getActivity().setTitle(getString(R.string.voucher_detail_title));
        } else {
            getActivity().setTitle(getString(R.string.voucher_detail_title_reward));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_VOUCHER_TAG, mVoucher);
        outState.putBoolean(SAVED_QUIT_ON_USE_TAG, mQuitOnUse);
    }

    /**
     * Needs the views bound in onCreateView. It is called from there or from loadVoucher's success
     * callback, and does nothing while mVoucher is null.
     */
    private void populateViews() {
        if (mVoucher != null) {
            // A voucher is available, so the button can be used.
            mVoucherButton.setEnabled(true);

            // The click opens the store by getStoreId, while the visibility check uses the store
            // name. The button is hidden when there is no name or the global property turns it
            // off.
            if (mVoucher.getStore() != null && mGoLoyalCore.getProperties().shouldShowStoreButtonOnVoucher()) {
                mStoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        replaceFragment(StoreDetailFragment.newInstance(mVoucher.getStoreId()));
                    }
                });
            } else {
                mStoreButton.setVisibility(View.GONE);
            }

            // Populate the text boxes
            mTitle.setText(mVoucher.getTitle());
            mInfo.setText(mVoucher.getSummary());
            mInfoSummary.setText(mVoucher.getDescription());

            // Fill in quantity if it isn't negative and only if Voucher has a quantity
            if (mVoucher.getQuantity() == null || mVoucher.getQuantity() < 0) {
                mQuantity.setVisibility(View.GONE);
            } else {
                mQuantity.setVisibility(View.VISIBLE);
                mQuantity.setText(getString(R.string.voucher_quantity, mVoucher.getQuantity()));
            }

            // Fill store name if it isn't null
            if (mVoucher.getStore() != null) {
                mStoreText.setText(mVoucher.getStore());
            }

            // Make the button text appropriate
            if (mVoucher.getPrice() == 0) {
                mVoucherButton.setText(getString(R.string.voucher_buy_free));
            } else {
                mVoucherButton.setText(getString(R.string.voucher_buy_for_points, mVoucher.getPrice()));
            }

            // See if we have an end date
            if (mVoucher.getEnddate() != null) {
                mExpiration.setText(String.format(getString(R.string.generic_expiration_date_text), mVoucher.getEnddate().toString()));
            } else {
                mExpiration.setText(R.string.generic_no_end_date);
            }

            // A missing or empty image falls back to the logo, which is sized to fixed dimensions
            // and fitted whole. A real image keeps the layout size and is cropped to fill it.
            if (mVoucher.getImage() == null || mVoucher.getImage().isEmpty()) {
                // If we don't have a hi-res image, use the logo instead
                mUrlString = mVoucher.getLogo();
                // Set width and height according to dimens set to keep ratio
                mLogo.getLayoutParams().height = (int) getResources().getDimension(R.dimen.voucher_logo_height);
                mLogo.getLayoutParams().width = (int) getResources().getDimension(R.dimen.voucher_logo_width);
                // Fit the whole logo inside the view instead of cropping it.
                mLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                mUrlString = mVoucher.getImage();
                // Crop the image so it fills the view.
                mLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Download image and insert into detail view
            GlideImageLoader.load(getActivity(), mUrlString, mLogo);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.content_voucher_details, container, false);
        mTitle = (TextView) v.findViewById(R.id.voucher_detail_title);
        mInfo = (TextView) v.findViewById(R.id.voucher_detail_info);
        mInfoSummary = (TextView) v.findViewById(R.id.voucher_detail_summary_info);
        mExpiration = (TextView) v.findViewById(R.id.voucher_detail_expiration_date);
        mQuantity = (TextView) v.findViewById(R.id.voucher_detail_quantity);
        mLogo = (ImageView) v.findViewById(R.id.voucher_detail_logo);
        mStoreText = (TextView) v.findViewById(R.id.detail_store_text);
        mVoucherButton = (Button) v.findViewById(R.id.voucher_use_button);
        // Disable button on construction
        mVoucherButton.setEnabled(false);

        // Set onClick-listener to button
        mVoucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPoints();
            }
        });

        // Looked up after the button listener is set but before populateViews, which needs it.
        mStoreButton = (LinearLayout) v.findViewById(R.id.detail_store_button);

        // make image frame 1:1.5 (hw)
        resizeImageFrame(v);

        // Populate views if a voucher was passed in, otherwise load it by id
        if (mVoucher != null) {
            // With neither a voucher nor an id, the views stay empty and the button stays
            // disabled.
            populateViews();
        } else if (mVoucherId != -1) {
            loadVoucher(mVoucherId);
        }

        displayProgressDialog(false);
        return v;
    }

    /**
     * Shows a loading dialog, then populates on success. A forbidden error is replaced by the
     * default error text rather than the server message.
     */
    private void loadVoucher(int id) {
        displayProgressDialog(true, null, getString(R.string.generic_loading));
        mGoLoyalCore.getWebApi().getVoucherById(id, new ResponseCallback<Voucher>() {
            @Override
            public void onSuccess(Voucher response) {
                displayProgressDialog(false);
                mVoucher = response;
                populateViews();
            }

            @Override
            public void onError(int errorCode, String message) {
                displayProgressDialog(false);
                if (errorCode == Constants.ERR_FORBIDDEN) {
                    mErrorHandler.handle(getString(R.string.error_default));
                } else {
                    mErrorHandler.handle(errorCode, message);
                }
            }
        });
    }

    /**
     * The button is disabled first so repeated taps cannot start parallel requests. Only a price
     * above 0 needs the points check; 0 or less goes straight to the QR or dialog step.
     */
    private void checkPoints() {
        // Disable button to avoid clicking multiple times
        mVoucherButton.setEnabled(false);

        // If voucher isn't free
        if (mVoucher.getPrice() > 0) {
            displayProgressDialog(true, null, getString(R.string.generic_loading));
            // Need to call API to check if user has enough points
            mGoLoyalCore.getWebApi().getPoints(new ResponseCallback<Integer>() {
                @Override
                public void onSuccess(Integer response) {
                    displayProgressDialog(false);
                    // If user has more than or equal to enough points
                    if (response >= mVoucher.getPrice()) {
                        // display QR-scanner
                        if (mVoucher.getUseQr()) {
                            launchQrScanner();
                        } else {
                            showVoucherDialog();
                        }
                    } else {
                        // "Not enough points"
                        mVoucherButton.setEnabled(true);
                        // A null listener means this dialog reports no clicks back, which is why
                        // the button was re-enabled just before it.
                        GenericAlertDialog.newInstance(null,
                                getString(R.string.voucher_detail_title),
                                getString(R.string.voucher_not_enough_points),
                                getString(R.string.generic_ok),
                                null,
                                null).show(getActivity().getFragmentManager(), "not_enough_points");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    displayProgressDialog(false);
                    // Call failed
                    mVoucherButton.setEnabled(true);
                    mErrorHandler.handle(errorCode, message);
                }
            });

        } else {
            if (mVoucher.getUseQr()) {
                launchQrScanner();
            } else {
                showVoucherDialog();
            }
        }
    }

    /**
     * ARG_TEXT is only added when the voucher has a non-empty title. A priced voucher's text
     * includes title, price and store; a free one's includes only the store, with a default name
     * when the store is null.
     */
    private void launchQrScanner() {
        Intent qrIntent = new Intent(getActivity(), QrScannerActivity.class);
        if (mVoucher.getTitle() != null && !mVoucher.getTitle().isEmpty()) {
            int price = mVoucher.getPrice();
            String store;
            if (mVoucher.getStore() != null) {
                store = mVoucher.getStore();
            } else {
                store = getString(R.string.voucher_default_store_name);
            }
            if (price > 0) {
                qrIntent.putExtra("ARG_TEXT", getString(R.string.qr_scan_voucher_text, mVoucher.getTitle(), price, store));
            } else {
                qrIntent.putExtra("ARG_TEXT", getString(R.string.qr_scan_voucher_text_free, store));
            }
        }
        qrIntent.putExtra("ARG_BEACON_EVENT_TYPE", BeaconEvent.VOUCHER);
        // Request code 1001 is the value onActivityResult matches.
        startActivityForResult(qrIntent, 1001);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                Qr qr = (Qr) data.getExtras().getSerializable("qr_extra");
                // The scanned code must belong to the voucher's store. The purchase is then posted
                // with method "qr" and the scanned code.
                if (qr.getStoreId() == mVoucher.getStoreId()) {
                    buyVoucher(new BuyVoucherBody("qr", qr.getCode()));
                } else {
                    // Enable the button since no webcall has been posted.
                    mVoucherButton.setEnabled(true);
                    launchFeedbackActivity(false, getString(R.string.qr_scan_wrong_store));
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    String errorMsg = data.getStringExtra("message_extra");
                    if (errorMsg != null) {
                        launchFeedbackActivity(false, errorMsg);
                    }
                }
                // Enable the button since no webcall has been posted.
                mVoucherButton.setEnabled(true);
            }
        }
    }

    /**
     * Builds one of two dialogs. When the voucher has required fields, the message lists each
     * field as a bullet and adds a neutral button leading to the profile. Otherwise it is a plain
     * buy or use confirmation. Price above 0 picks the buy wording in both cases.
     */
    public void showVoucherDialog() {
        String posButton;
        String neuButton = null;
        String message;
        String title = getString(R.string.voucher_alert_title);
        if (mVoucher.getRequiredFields() != null && mVoucher.getRequiredFields().size() != 0) {
            if (mVoucher.getPrice() > 0) {
                message = getString(R.string.voucher_alert_message_profile_buy) + "\n";
            } else {
                message = getString(R.string.voucher_alert_message_profile_use) + "\n";
            }
            for (String field : mVoucher.getRequiredFields()) {
                try {
                    // Looks up a string resource named profile_<field>, e.g. "email" looks up
                    // profile_email. When no such resource exists, getIdentifier returns 0 and
                    // getString throws, so the raw field name is used instead.
                    message = message +
                            "\n\u2022 " + getString(
                            getResources().getIdentifier("profile_" + field, "string", getActivity().getPackageName())
                    );
                } catch (Exception e) {
                    message += "\n\u2022 " + field;
                }
            }
            if (mVoucher.getPrice() > 0) {
                posButton = getString(R.string.generic_buy);
            } else {
                posButton = getString(R.string.generic_continue);
            }
            neuButton = getString(R.string.voucher_edit_profile);
        } else {
            title = getString(R.string.generic_confirm);
            if (mVoucher.getPrice() > 0) {
                message = getString(R.string.voucher_alert_message_confirm_buy);
                posButton = getString(R.string.generic_buy);
            } else {
                message = getString(R.string.voucher_alert_message_confirm_use);
                posButton = getString(R.string.generic_continue);
            }
        }

        // Passing this as the listener routes the OK, cancel and neutral clicks to the callbacks
        // below.
        GenericAlertDialog.newInstance(this,
                title,
                message,
                posButton,
                getString(R.string.generic_cancel),
                neuButton)
                .show(getActivity().getFragmentManager(), "use_voucher");
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sets the frame height from the full display width, not the frame's own width. A
     * 1080-pixel-wide screen gives 1080 × 0.6666 = 719.928, which rounds to 720.
     */
    private void resizeImageFrame(View view) {
        // make image 2:3 (hw)
        FrameLayout f = (FrameLayout) view.findViewById(R.id.voucher_details_image_frame);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        float heightToWidth = 0.6666f;
        float height = width * heightToWidth;
        int newHeight = Math.round(height);
        ViewGroup.LayoutParams params = f.getLayoutParams();
        params.height = newHeight;
        f.setLayoutParams(params);
    }

    @Override
    public void onOkClicked(GenericAlertDialog dialog) {
        // The confirmation path posts method "none" with no scanned code.
        buyVoucher(new BuyVoucherBody("none"));
    }

    /**
     * Shared by the QR path and the dialog path. It shows a loading dialog and attaches the reward
     * id only when the voucher has one.
     */
    private void buyVoucher(BuyVoucherBody voucherBody) {
        displayProgressDialog(true, null, getString(R.string.generic_loading));
        Integer rewardId = mVoucher.getRewardId();
        if (rewardId != null) {
            voucherBody.setRewardId(rewardId);
        }
        mGoLoyalCore.getWebApi().buyVoucher(mVoucher.getId(), voucherBody, new ResponseCallback<UseVoucherResponse>() {
            @Override
            public void onSuccess(UseVoucherResponse response) {
                displayProgressDialog(false);

                // If quit on use
                if (mQuitOnUse) {
                    // Empty the backstack
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // popBackStack is asynchronous, so the count stays the same during the loop
                    // and one pop is queued per entry.
                    for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                        fm.popBackStack();
                    }
                }
                launchFeedbackActivity(true, response.getMsg());
                // Webcall returned ok and is done, re-enable the button.
                mVoucherButton.setEnabled(true);
            }

            @Override
            public void onError(int errorCode, String message) {
                displayProgressDialog(false);

                // The webcall terminated, re-enable the button.
                mVoucherButton.setEnabled(true);
                // Login and connectivity errors go to the shared error handler; any other failure
                // is shown on the feedback screen with the server message.
                if (errorCode == Constants.ERR_UNAUTHORIZED || errorCode == Constants.ERR_CONNECTION_FAILURE || errorCode == Constants.ERR_NO_INTERNET || errorCode == Constants.ERROR_REQUIRES_LOGIN) {
                    mErrorHandler.handle(errorCode, message);
                } else {
                    launchFeedbackActivity(false, message);
                }
            }
        });
    }

    @Override
    public void onCancelClicked(GenericAlertDialog dialog) {
        // Dialog cancelled, re-enable the button.
        mVoucherButton.setEnabled(true);
    }

    @Override
    public void onNeutralClicked(GenericAlertDialog dialog) {
        // Going to the profile instead, re-enable the button.
        mVoucherButton.setEnabled(true);
        replaceFragment(ProfileFragment.newInstance());
    }

    @Override
    public void launchFeedbackActivity(boolean success, String msg) {
        // Failures, QR vouchers and vouchers with required fields use the generic feedback screen.
        // A successful purchase of any other voucher opens SuccessNoQrActivity with the voucher
        // itself. The msg extra is added only when non-null.
        if (!success || mVoucher.getUseQr() || (mVoucher.getRequiredFields() != null && mVoucher.getRequiredFields().size() != 0)) {
            // Show the generic feedback screen with the result
            Intent i = new Intent(getActivity(), FeedbackActivity.class);
            i.putExtra("success", success);
            if (msg != null) {
                i.putExtra("msg", msg);
                startActivity(i);
            } else {
                startActivity(i);
            }
        } else {
            Intent i = new Intent(getActivity(), SuccessNoQrActivity.class);
            i.putExtra(ARG_VOUCHER, mVoucher);
            startActivity(i);
        }
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return mFragProps;
    }

    /**
     * Static setter, so the new properties apply to every instance through getFragmentProperties.
     */
    public static void setFragmentProperties(FragmentProperties fragmentProperties) {
        mFragProps = fragmentProperties;
    }
}
