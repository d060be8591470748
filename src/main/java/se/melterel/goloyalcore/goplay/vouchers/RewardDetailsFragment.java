/*
 * Shows one Reward passed in as a serializable argument, styled with the GoPlay theme, and lets
 * the user redeem the voucher behind it. onCreateView builds the views and calls loadVoucher; the
 * use button does nothing until mVoucher is set. A click disables the button, then either starts
 * the QR scanner, whose result returns to onActivityResult, or shows a confirmation dialog
 * answered through onOkClicked and onCancelClicked. Both routes end in useVoucher, which posts
 * buyVoucher and leaves the screen on success. Failure and cancel paths re-enable the button.
 */
package se.melterel.goloyalcore.goplay.vouchers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.List;

import se.melterel.goloyalcore.BaseFragment;
import se.melterel.goloyalcore.GoLoyalCore;
import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.beacons.BeaconEvent;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.GoPlayActivity;
import se.melterel.goloyalcore.goplay.components.ChallengeProgressBar;
import se.melterel.goloyalcore.goplay.components.RoundedButton;
import se.melterel.goloyalcore.goplay.qr.QrScannerActivity;
import se.melterel.goloyalcore.models.BuyVoucherBody;
import se.melterel.goloyalcore.models.Customer;
import se.melterel.goloyalcore.models.Reward;
import se.melterel.goloyalcore.models.Voucher;
import se.melterel.goloyalcore.qr.Qr;
import se.melterel.goloyalcore.responses.BasicResponse;
import se.melterel.goloyalcore.responses.UseVoucherResponse;
import se.melterel.goloyalcore.rest.ResponseCallback;
import se.melterel.goloyalcore.utils.FragmentProperties;
import se.melterel.goloyalcore.utils.GenericAlertDialog;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;

public class RewardDetailsFragment extends BaseFragment implements GenericAlertDialog.OnDialogFragmentClickListener {
    private static final String TAG = RewardDetailsFragment.class.getSimpleName();
    private static final String ARG_REWARD = "arg_reward";
    private static final String DIALOG_USE_TAG = "use_voucher";
    /**
     * Only used to recognise the scanner's result in onActivityResult.
     */
    private static final int REQUEST_CODE_QR_SCANNER = 1234;
    private Reward mReward;
    /**
     * Stays null until loadVoucher succeeds; the click handler and the redeem methods depend on it
     * being set.
     */
    private Voucher mVoucher;
    private LinearLayout mContentView;
    private ProgressBar mProgressBar;
    private RoundedButton mUseButton;

    /**
     * The Reward goes into the arguments Bundle, so it must be Serializable. This lets it survive
     * the fragment being recreated.
     */
    public static RewardDetailsFragment newInstance(Reward reward) {
        RewardDetailsFragment fragment = new RewardDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_REWARD, reward);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.goplay_fragment_reward_details, container, false);
        if (getArguments() != null) {
            mReward = (Reward) getArguments().getSerializable(ARG_REWARD);
        }
        // Without a reward, the bare layout is returned without loading a voucher, and the view
        // fields stay null.
        if (mReward == null) {
            return view;
        }
        mProgressBar = (ProgressBar) view.findViewById(R.id.goplay_reward_details_progress_bar);
        // SRC_ATOP tints the spinner's drawable with the theme's primary colour while keeping its
        // shape.
        mProgressBar.getIndeterminateDrawable().setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_ATOP);
        mContentView = (LinearLayout) view.findViewById(R.id.goplay_reward_details_content_view);
        TextView title = (TextView) view.findViewById(R.id.goplay_reward_details_title);
        TextView summary = (TextView) view.findViewById(R.id.goplay_reward_details_summary);
        TextView description = (TextView) view.findViewById(R.id.goplay_reward_details_description);
        title.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        summary.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        description.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        title.setTypeface(GoPlay.getInstance().theme.font.regular);
        summary.setTypeface(GoPlay.getInstance().theme.font.regular);
        description.setTypeface(GoPlay.getInstance().theme.font.regular);
        title.setText(HtmlText.fromHtml(mReward.getTitle()));
        summary.setText(HtmlText.fromHtml(mReward.getSummary()));
        description.setText(HtmlText.fromHtml(mReward.getDescription()));

        ImageView rewardImage = (ImageView) view.findViewById(R.id.goplay_reward_details_image);
        if (mReward.getImage() != null && ! mReward.getImage().isEmpty()) {
            GlideImageLoader.load(getContext(), mReward.getImage(), rewardImage);
        }
        ChallengeProgressBar progressBar = (ChallengeProgressBar) view.findViewById(R.id.goplay_reward_details_progress);
        progressBar.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.goPlayGrey));
        progressBar.setProgressColor(GoPlay.getInstance().theme.color_2.primary);
        // Progress and max are both 1, so the bar is drawn completely filled.
        progressBar.setProgress(1);
        progressBar.setMax(1);

        TextView goal = (TextView) view.findViewById(R.id.goplay_reward_details_goal_text);
        goal.setTypeface(GoPlay.getInstance().theme.font.regular);
        goal.setText(HtmlText.fromHtml(mReward.getGoalText()));

        // Dünn linje mellan goal och utgång
        View divider = view.findViewById(R.id.goplay_reward_details_divider);
        divider.setBackgroundColor(GoPlay.getInstance().theme.color_2.secondary);

        TextView expire = (TextView) view.findViewById(R.id.goplay_reward_details_expires);
        expire.setTypeface(GoPlay.getInstance().theme.font.bold);
        expire.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        expire.setText(mReward.getExpires());

        mUseButton = (RoundedButton) view.findViewById(R.id.goplay_reward_details_use_button);
        mUseButton.setTypeface(GoPlay.getInstance().theme.font.bold);
        mUseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the voucher has loaded are ignored.
                if (mVoucher != null) {
                    // Disabled so the redeem flow cannot start twice. The scanner result, dialog
                    // buttons and request callbacks turn it back on.
                    mUseButton.setEnabled(false);

                    if (mVoucher.getUseQr()) {
                        Intent intent = new Intent(getContext(), QrScannerActivity.class);
                        intent.putExtra("ARG_BEACON_EVENT_TYPE", BeaconEvent.VOUCHER);
                        intent.putExtra("arg_title", getString(R.string.goplay_title_use_voucher));
                        // The scanner's result comes back to onActivityResult under
                        // REQUEST_CODE_QR_SCANNER.
                        startActivityForResult(intent, REQUEST_CODE_QR_SCANNER);
                    } else {
                        showVoucherDialog();
                    }
                }
            }
        });

        loadVoucher();

        return view;
    }

    /**
     * Requires mVoucher to be loaded. A blocking progress dialog is shown while buyVoucher runs
     * for this voucher's id with the given body. On success, this fragment is popped off the back
     * stack. The activity then shows either the returned coupon or the server message.
     */
    private void useVoucher(BuyVoucherBody body) {
        displayProgressDialog(true, null, getString(R.string.goplay_generic_loading));
        mGoLoyalCore.getWebApi().buyVoucher(mVoucher.getId(), body, new ResponseCallback<UseVoucherResponse>() {
            @Override
            public void onSuccess(UseVoucherResponse response) {
                displayProgressDialog(false);
                mUseButton.setEnabled(true);
                // The response can arrive after the fragment has been detached, so every use of
                // the activity is guarded.
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                if (getActivity() != null && getActivity() instanceof GoPlayActivity) {
                    if (response.getCoupon() != null) {
                        ((GoPlayActivity) getActivity()).showCouponPopup(response.getCoupon());
                    } else {
                        // This alert has an empty tag, so pressing OK in it does not pass the
                        // DIALOG_USE_TAG check in onOkClicked and starts no second redemption.
                        GenericAlertDialog.newInstance(RewardDetailsFragment.this, null, response.getMsg(), getString(R.string.goplay_generic_ok), null, null)
                                .show(getActivity().getFragmentManager(), "");
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                displayProgressDialog(false);
                mUseButton.setEnabled(true);
                mErrorHandler.handle(code, message);
            }
        });
    }

    /**
     * The content is hidden behind the spinner while the voucher is fetched by the reward's
     * voucher id. On error only the error handler runs and the loading state is left as is.
     */
    private void loadVoucher() {
        showLoadingIndicator(true);
        mGoLoyalCore.getWebApi().getVoucherById(mReward.getVoucherId(), new ResponseCallback<Voucher>() {
            @Override
            public void onSuccess(Voucher response) {
                showLoadingIndicator(false);
                mVoucher = response;
                // The button's icon is hidden for vouchers that are redeemed without scanning.
                if (!mVoucher.getUseQr()) {
                    mUseButton.showIcon(false);
                }
            }

            @Override
            public void onError(int code, String message) {
                mErrorHandler.handle(code, message);
            }
        });
    }

    /**
     * Shows exactly one of the content view and the spinner.
     */
    private void showLoadingIndicator(boolean show) {
        if (show) {
            mContentView.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mContentView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results for other request codes are left to the superclass call above.
        if (requestCode == REQUEST_CODE_QR_SCANNER) {
            if (resultCode == Activity.RESULT_OK) {
                // On RESULT_OK the intent is expected to carry a Qr under "qr_extra".
                Bundle extras = intent.getExtras();
                Qr qr = (Qr) extras.getSerializable("qr_extra");
                if (qr != null) {
                    // If qr's store matches the voucher's store
                    if (qr.getStoreId() == mVoucher.getStoreId()) {
                        // The body carries the redemption type "qr", the scanned code and the
                        // reward id.
                        BuyVoucherBody body = new BuyVoucherBody("qr", qr.getCode());
                        body.setRewardId(mReward.getId());
                        useVoucher(body);
                    } else {
                        // On a store mismatch nothing is sent; the button is re-enabled and the
                        // error is shown.
                        mUseButton.setEnabled(true);
                        mErrorHandler.handle(getString(R.string.goplay_qr_scan_wrong_store));
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancelled scan may carry a message in "message_extra"; it is shown only if
                // present, and the button is re-enabled either way.
                if (intent != null) {
                    String message = intent.getStringExtra("message_extra");
                    if (message != null) {
                        mErrorHandler.handle(message);
                    }
                }
                mUseButton.setEnabled(true);
            }
        }
    }

    /**
     * Both dialogs use DIALOG_USE_TAG so onOkClicked can tell them apart from other alerts. When
     * the voucher lists required profile fields, each field is added as a bullet. For field
     * "phone", the label comes from string resource goplay_profile_phone. If that resource is
     * missing, getIdentifier returns 0 and getString(0) throws, so the raw name "phone" is shown
     * instead.
     */
    public void showVoucherDialog() {
        List<String> requiredFields = mVoucher.getRequiredFields();
        String message;
        if (requiredFields != null && requiredFields.size() != 0) {
            message = getString(R.string.goplay_voucher_alert_message_profile_use) + "\n";
            for (String field : mVoucher.getRequiredFields()) {
                int id;
                try {
                    id = getResources().getIdentifier("goplay_profile_" + field, "string", getActivity().getPackageName());
                    message += ("\n\u2022 "+ getString(id));
                } catch (Exception e) {
                    message += ("\n\u2022 "+ field);
                }
            }
            GenericAlertDialog.newInstance(this, getString(R.string.goplay_voucher_alert_title), message,
                    getString(R.string.goplay_generic_continue), getString(R.string.goplay_generic_cancel), null)
                    .show(getActivity().getFragmentManager(), DIALOG_USE_TAG);
        } else {
            message = getString(R.string.goplay_voucher_alert_message_confirm_use);
            GenericAlertDialog.newInstance(this, getString(R.string.goplay_generic_confirm), message,
                    getString(R.string.goplay_generic_continue), getString(R.string.goplay_generic_cancel), null)
                    .show(getActivity().getFragmentManager(), DIALOG_USE_TAG);
        }
    }

    /**
     * Acts only on the redeem dialog. When profile fields are required, the stored customer info
     * is sent with updateProfile before redeeming with type "none". If no customer info is held,
     * the activity is closed instead. Without required fields, redemption starts directly.
     */
    @Override
    public void onOkClicked(GenericAlertDialog dialog) {
        if (DIALOG_USE_TAG.equals(dialog.getTag())) {
            List<String> requiredFields = mVoucher.getRequiredFields();
            if (requiredFields != null && requiredFields.size() != 0) {
                if(GoPlay.getInstance().getCustomerInfo() == null) {
                    getActivity().finish();
                    return;
                }
                Gson gson = new Gson();
                // Serialising to JSON and parsing back converts the stored customer info into a
                // Customer by matching field names.
                Customer customer = gson.fromJson(gson.toJson(GoPlay.getInstance().getCustomerInfo()), Customer.class);
                GoLoyalCore.getInstance().getWebApi().updateProfile(customer, false, new ResponseCallback<BasicResponse>() {
                    @Override
                    public void onSuccess(BasicResponse response) {
                        BuyVoucherBody body = new BuyVoucherBody("none");
                        body.setRewardId(mReward.getId());
                        useVoucher(body);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // A failed profile update stops the flow before any redemption request and
                        // re-enables the button.
                        mUseButton.setEnabled(true);
                        mErrorHandler.handle(code, message);
                    }
                });
            }else {
                BuyVoucherBody body = new BuyVoucherBody("none");
                body.setRewardId(mReward.getId());
                useVoucher(body);
            }
        }
    }

    @Override
    public void onCancelClicked(GenericAlertDialog dialog) {
        // Cancelling the dialog ends the flow, so the button is enabled again.
        mUseButton.setEnabled(true);
    }

    /**
     * Both dialogs are created without a neutral button, so there is nothing to handle.
     */
    @Override
    public void onNeutralClicked(GenericAlertDialog dialog) {
    }

    @Override
    public FragmentProperties getFragmentProperties() {
        return null;
    }
}
