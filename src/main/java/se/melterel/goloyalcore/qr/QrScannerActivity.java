/*
 * Shows a scan screen whose button opens the camera scanner activity, then feeds the returned
 * string through the base class flow of parsing, store loading and location checks. getSessionId
 * is requested at the end of onCreate, and sessionIdLoaded enables the button. A click clears any
 * earlier result, then either launches the scanner or asks for the camera permission, whose grant
 * calls launchBarcodeScanner through the base class.
 */
package se.melterel.goloyalcore.qr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import se.melterel.goloyalcore.R;
import se.melterel.goloyalcore.utils.HtmlText;

public class QrScannerActivity extends BaseQrScannerActivity {

    private static final String TAG = QrScannerActivity.class.getSimpleName();

    public static final String ARG_TEXT = "ARG_TEXT";
    public static final int BARCODE_SCANNER = 1001;

    private Button mScanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        setTitle(getString(R.string.activity_qr_title));

        // Set the scan_qr text if it was supplied
        TextView qrScanText = (TextView) findViewById(R.id.qr_scan_text);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString(ARG_TEXT) != null) {
            qrScanText.setText(HtmlText.fromHtml(bundle.getString(ARG_TEXT)));
        }

        // Scan QR button to trigger barcode scanner
        mScanButton = (Button) findViewById(R.id.qr_scan_button);
        // Stays disabled until sessionIdLoaded runs, so no scan can start before the session id is
        // available.
        mScanButton.setEnabled(false);
        mScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cleared so that a cancelled or failed scan cannot leave an earlier result in
                // place.
                mQr = null; // Reset the qr
                if (haveCameraPermission()) {
                    launchBarcodeScanner();
                } else {
                    requestCameraPermission();
                }
            }
        });

        displayProgressDialog(false);
        super.getSessionId();
    }

    @Override
    public void sessionIdLoaded() {
        mScanButton.setEnabled(true);
    }

    /**
     * Opens barcode scanner activity.
     */
    @Override
    public void launchBarcodeScanner() {
        Intent barcodeIntent = new Intent(this, QrScannerCameraActivity.class);
        startActivityForResult(barcodeIntent, BARCODE_SCANNER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BARCODE_SCANNER) {
            // Only an OK result carrying RESULT_QR_STRING is processed; anything else leaves the
            // screen as it is.
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null && data.getExtras().containsKey("RESULT_QR_STRING")) {

                mQr = parseQr(data.getStringExtra("RESULT_QR_STRING"));

                // On a pattern mismatch parseQr has already finished the activity with an error,
                // so a null result stops here.
                if (mQr != null) {
                    loadStore();
                    displayProgressDialog(true, null, getString(R.string.qr_progress_title));
                }
            }

        } else {
            // Other codes, such as the Bluetooth and location-settings results, go to the base
            // class handling.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

}
