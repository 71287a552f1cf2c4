/*
 * Stand-in for the VIN barcode scanner screen, which needs a camera and a native scanning library
 * that can't be had here. It opens no camera: it finishes at once with RESULT_CANCELED, which
 * NewInspectionFragment takes as "nothing scanned" (a scan would come back as RESULT_OK with the
 * code under the "SCAN_RESULT" extra), and the VIN is typed in instead.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.app.Activity;
import android.os.Bundle;

public class ZBarCameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
