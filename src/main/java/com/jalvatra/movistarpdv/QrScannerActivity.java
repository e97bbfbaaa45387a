/*
 * Scans one QR code with a ZXing DecoratedBarcodeView. onCreate registers a single-decode callback
 * and asks for the camera permission if it is missing. onResume and onPause start and stop the
 * camera. The first decoded text is saved through UserPreferences.saveBarcodeResult, and the
 * activity finishes, returning to the screen that opened it.
 */
package com.jalvatra.movistarpdv;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalvatra.movistarpdv.utils.UserPreferences;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans one QR code with the camera. The text is stored with saveBarcodeResult, which the screen
 * that opened this one reads in its onResume.
 */
public class QrScannerActivity extends AppCompatActivity {

    /**
     * Request code sent with the camera permission request.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;

    private DecoratedBarcodeView barcodeView;

    /**
     * With decodeSingle, this runs for the first code found only.
     */
    BarcodeCallback callback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The application context is used, so the stored result does not depend on this
            // activity, which finishes right after.
            new UserPreferences(getApplicationContext()).saveBarcodeResult(result.getText());
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);
        getSupportActionBar().hide();

        barcodeView = findViewById(R.id.barcodeScanner);
        // The callback is registered before the permission check; decoding starts only once resume
        // runs the camera.
        barcodeView.decodeSingle(callback);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera runs only while the screen is in the foreground.
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
