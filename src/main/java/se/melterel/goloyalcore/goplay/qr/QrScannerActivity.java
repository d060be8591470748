/*
 * Hosts a QR-only camera scanner themed from the GoPlay singleton, with a permission fallback view
 * and a back button in a custom toolbar. A decoded code is parsed, a store lookup starts through
 * the inherited loadStore, and a loading dialog is shown while the mValidating flag keeps onResume
 * from restarting the camera. The outcome arrives through onLocationVerificationResult, which
 * either returns the parsed code or an error, or through abortLocationVerification, which clears
 * the flag and resumes the preview. Permission handling is split between onResume, which
 * auto-requests at most once per instance, and onRequestPermissionsResult, which records that the
 * question was asked.
 */
package se.melterel.goloyalcore.goplay.qr;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.goplay.GoPlay;
import se.melterel.goloyalcore.goplay.components.RoundedButton;
import se.melterel.goloyalcore.qr.BaseQrScannerActivity;
import se.melterel.goloyalcore.utils.ErrorHandler;
import se.melterel.goloyalcore.utils.GlideImageLoader;
import se.melterel.goloyalcore.utils.HtmlText;
import se.melterel.goloyalcore.utils.Preferences;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;

public class QrScannerActivity extends BaseQrScannerActivity implements ZXingScannerView.ResultHandler, ErrorHandler.OnVersionCheckFailListener {
    public static final String ARG_INFO = "arg_info";
    public static final String ARG_TITLE = "arg_title";
    private static final String TAG = QrScannerActivity.class.getSimpleName();
    /**
     * Set after the first automatic permission request in onResume, so later resumes only show the
     * permission view and leave further requests to its button.
     */
    private boolean mHaveAskedPermission;
    private ZXingScannerView mScannerView;
    private LinearLayout mPermissionView;
    private LinearLayout mScannerViewContainer;
    private TextView mTitle;
    /**
     * True from a successful parse in handleResult until abortLocationVerification; while true,
     * onResume does not start the camera.
     */
    private boolean mValidating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without GoPlay initialised the theme lookups below cannot run, so the activity closes
        // before inflating anything, and the zero animations make the exit invisible.
        if (!GoPlay.getInstance().isInited()) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        setContentView(R.layout.goplay_activity_qr);

        mScannerView = (ZXingScannerView) findViewById(R.id.goplay_qr_scanner_view);
        mPermissionView = (LinearLayout) findViewById(R.id.goplay_qr_missing_permission_view);
        mScannerViewContainer = (LinearLayout) findViewById(R.id.goplay_qr_scanner_view_container);
        TextView textView = (TextView) findViewById(R.id.goplay_qr_missing_permission_text);
        textView.setTypeface(GoPlay.getInstance().theme.font.regular);
        textView.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        RoundedButton button = (RoundedButton) findViewById(R.id.goplay_qr_missing_permission_button);
        button.setTypeface(GoPlay.getInstance().theme.font.regular);
        ImageView background = (ImageView) findViewById(R.id.goplay_qr_background);
        GlideImageLoader.load(this, GoPlay.getInstance().theme.image.background, background, true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setBackgroundColor(0);
        // mTitle must be assigned before the first setTitle call two lines down, because the
        // overridden setTitle writes straight into this view.
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle.setTypeface(GoPlay.getInstance().theme.font.bold);

        setTitle(getString(R.string.goplay_title_scan_default));

        ImageButton buttonHome = (ImageButton) findViewById(R.id.toolbar_home_button);
        buttonHome.setVisibility(View.GONE);
        ImageButton buttonBack = (ImageButton) findViewById(R.id.toolbar_back_button);
        buttonBack.setVisibility(View.VISIBLE);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCameraPermission();
            }
        });

        // Restricts decoding to QR codes, so other barcode formats never reach handleResult.
        mScannerView.setFormats(Arrays.asList(BarcodeFormat.QR_CODE));

        TextView infoText = (TextView) findViewById(R.id.goplay_qr_info_text);
        infoText.setTypeface(GoPlay.getInstance().theme.font.regular);
        infoText.setTextColor(GoPlay.getInstance().theme.color_2.primary);
        infoText.setText(HtmlText.fromHtml(getString(R.string.goplay_scanner_info_default)));

        // Extras override the default title and info text; a missing key leaves its default in
        // place, and a supplied info string is shown as plain text rather than parsed as HTML.
        if (getIntent().getExtras() != null) {
            String title = getIntent().getExtras().getString(ARG_TITLE);
            String info = getIntent().getExtras().getString(ARG_INFO);
            if (title != null) {
                setTitle(title);
            }

            if (info != null) {
                infoText.setText(info);
            }
        }

        mValidating = false;

        // A translucent status bar lets the layout draw under it, so the toolbar is pushed down by
        // the status bar height to stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
        lp.topMargin = getStatusBarHeight();

        mErrorHandler.setOnVersionCheckFailListener(this);
    }

    /**
     * Looks up the platform dimension named status_bar_height and returns its pixel size, or 0
     * when the identifier is not found, which leaves the toolbar with no extra margin.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    private void setProgressDialogColor() {
        if (mProgressDialog != null) {
            // A throwaway ProgressBar supplies the platform's indeterminate spinner drawable;
            // mutate gives this copy its own state so the color filter does not tint spinners
            // elsewhere that share it.
            ProgressBar pBar = new ProgressBar(this);
            Drawable drawable = pBar.getIndeterminateDrawable().mutate();
            drawable.setColorFilter(GoPlay.getInstance().theme.color_2.primary, PorterDuff.Mode.SRC_IN);
            mProgressDialog.setIndeterminateDrawable(drawable);
        }
    }

    @Override
    public void onLocationVerificationResult(boolean withinRange) {
        Log.d(TAG, "withinStoreRange: " + withinRange);

        // Called after the store check: inside range hands the parsed code back, outside range
        // ends with the position-failure message.
        if (withinRange) {
            returnQrCode();
        } else {
            returnError(getString(R.string.goplay_qr_scan_position_fail));
        }
    }

    @Override
    public void displayProgressDialog(boolean show, String title, String message) {
        // The dialog is created once and reused, with its color applied only at creation.
        mIsLoading = show;
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, getProgressStyle());
            setProgressDialogColor();
        }

        if (show) {
            // Title and message are cleared first so text from an earlier call does not remain
            // when this call passes null for either.
            mProgressDialog.setTitle(null);
            mProgressDialog.setMessage(null);
            // One span carrying the theme's regular font is applied across the full length of both
            // title and message.
            CalligraphyTypefaceSpan typefaceSpan = new CalligraphyTypefaceSpan(
                    GoPlay.getInstance().theme.font.regular);
            if (title != null) {
                SpannableString titleSpannable = new SpannableString(title);
                titleSpannable.setSpan(typefaceSpan, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mProgressDialog.setTitle(titleSpannable);
            }

            if (message != null) {
                SpannableString messageSpannable = new SpannableString(message);
                messageSpannable.setSpan(typefaceSpan, 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mProgressDialog.setMessage(messageSpannable);
            }
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Cancelling, for example with the back key, goes through onBackPressed rather than
            // only closing the dialog.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    onBackPressed();
                }
            });

            mProgressDialog.show();
        } else {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title becomes empty text, so the toolbar title view never keeps a previous value.
        if (title != null) {
            mTitle.setText(title);
        } else {
            mTitle.setText("");
        }
    }

    @Override
    public void launchBarcodeScanner() {

    }

    @Override
    public void sessionIdLoaded() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // mScannerView is null when onCreate finished early because GoPlay was not initialised, so
        // this whole block is skipped in that case.
        if (mScannerView != null) {
            // The handler is set again on each resume so decoded results keep arriving in
            // handleResult.
            mScannerView.setResultHandler(this);
            if (haveCameraPermission()) {
                mPermissionView.setVisibility(View.GONE);
                mScannerViewContainer.setVisibility(View.VISIBLE);
                // During a pending store check the camera stays off so no second code is decoded.
                if (!mValidating) {
                    mScannerView.startCamera();
                }
            } else {
                mPermissionView.setVisibility(View.VISIBLE);
                mScannerViewContainer.setVisibility(View.GONE);
                // Without permission the camera is stopped and the permission view replaces the
                // scanner container.
                mScannerView.stopCamera();
                if (!mHaveAskedPermission) {
                    requestCameraPermission();
                    mHaveAskedPermission = true;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty result array means the request ended without an answer, so nothing is recorded.
        if (grantResults.length == 0) {
            return;
        }
        // 20 is the camera permission request code
        if (requestCode == PERMISSIONS_REQUEST_CAMERA) {
            // Only the first result is checked, as this request asks for the camera permission
            // alone.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchBarcodeScanner();
            }

            // Recorded whether the permission was granted or denied.
            Preferences.setPermissionCameraAsked(true);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void abortLocationVerification(boolean startLocationService) {
        super.abortLocationVerification(startLocationService);
        mValidating = false;
        // Clears the validating flag and restarts the preview so scanning can continue after the
        // check is abandoned.
        mScannerView.resumeCameraPreview(this);
    }

    @Override
    public void handleResult(Result result) {
        // Null, missing or empty text is ignored and the preview resumes for another attempt.
        if (result == null || result.getText() == null || result.getText().length() == 0) {
            mScannerView.resumeCameraPreview(this);
        } else {
            mQr = parseQr(result.getText());
            if (mQr != null) {
                // Setting this before loadStore keeps onResume from restarting the camera while
                // the store is being checked.
                mValidating = true;
                loadStore();
                displayProgressDialog(true, null, getString(R.string.goplay_generic_loading));

            }
        }
    }

    @Override
    public void onVersionCheckFailed() {
        finish();
        ErrorHandler.reset();
    }
}
