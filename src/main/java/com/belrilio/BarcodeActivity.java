/*
 * Starts a ZXing scan as soon as the activity is created and, when the scan returns a code, hands
 * it to MainActivity as the "barcode" extra before finishing; a cancelled or empty scan just
 * finishes and starts nothing.
 */
package com.belrilio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * 바코드를 스캔하여 읽은 코드를 "barcode" Extra 로 MainActivity 에 전달.
 */
public class BarcodeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new IntentIntegrator(this).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on the back stack, so the
            // code arrives there as a new intent instead of opening a second main screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("barcode", result.getContents());
            startActivity(intent);
        }
        finish();
    }
}
