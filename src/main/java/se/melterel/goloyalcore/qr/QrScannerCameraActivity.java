/*
 * Opens a camera preview that decodes only QR codes and closes itself on the first hit, handing
 * the decoded text back to the starting activity. The camera runs only between onResume and
 * onPause, and the result handler is registered again on each resume.
 */
package se.melterel.goloyalcore.qr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Full-screen camera scanner. Returns RESULT_OK with the QR text in the extra RESULT_QR_STRING;
 * back returns RESULT_CANCELED.
 */
public class QrScannerCameraActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    public static final String RESULT_QR_STRING = "RESULT_QR_STRING";

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        // Restricting the formats to QR_CODE keeps other barcode types from producing a result.
        mScannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        data.putExtra(RESULT_QR_STRING, result.getText());
        // setResult must come before finish so that the caller receives RESULT_OK along with the
        // text.
        setResult(RESULT_OK, data);
        finish();
    }
}
