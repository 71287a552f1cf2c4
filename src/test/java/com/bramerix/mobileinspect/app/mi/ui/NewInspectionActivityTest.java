/*
 * Tests the VIN screen and the screens it opens. Submitting a VIN with a bad check digit shows an
 * alert: its negative button returns focus to the field, and its positive button continues to
 * manual make and model entry with the typed VIN. Results from the barcode camera and from the QR
 * scan intent are handed back through receiveResult and fill the VIN field. One test opens the
 * manual entry screen alone, with no extras.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The VIN screen: a VIN with a bad check digit asks to edit or keep it; the scanners' answers fill the VIN. */
public class NewInspectionActivityTest extends AppTest {

    @Test
    public void invalidVinIsEditedOrKept() {
        signIn("tryout", "welcome1");
        NewInspectionActivity screen = vinScreen();
        EditText vin = (EditText) screen.findViewById(R.id.vin);
        vin.setText("1GCHK231X3F166669");
        tap(screen, "Submit");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // Edit VIN
        idle();
        // Choosing Edit keeps the user on this screen: no activity or service is started.
        assertTrue(vin.hasFocus());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        tap(screen, "Submit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button is labelled with the use_vin string.
        assertEquals(screen.getString(R.string.use_vin), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // Use VIN: on to the manual entry
        idle();
        Intent manual = shadowOf(screen).getNextStartedActivity();
        assertEquals(MakeModelActivity.class.getName(), manual.getComponent().getClassName());
        // The VIN is passed on as typed, inside the DecodeResponse extra.
        assertEquals("1GCHK231X3F166669", ((DecodeResponse) manual.getSerializableExtra("SAVED_LAST_DECODE_RESPONSE")).getVin());
        assertNull(screen.getCurrentFocus());
        assertTrue(screen.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));  // a touch that reaches the screen
    }

    @Test
    public void manualEntryOpensWithoutExtrasBeforeAnyMakeIsSynced() {
        // Built with no intent and no synced makes, both lists are empty.
        MakeModelActivity entry = Robolectric.buildActivity(MakeModelActivity.class).setup().get();
        assertEquals(0, ((ListView) entry.findViewById(R.id.makeList)).getCount());
        assertEquals(0, ((ListView) entry.findViewById(R.id.modelList)).getCount());
    }

    @Test
    public void scannedCodesFillTheVin() {
        signIn("tryout", "welcome1");
        NewInspectionActivity screen = vinScreen();
        EditText vin = (EditText) screen.findViewById(R.id.vin);
        vin.setText("");

        screen.findViewById(R.id.imgVinScan).performClick();
        Intent camera = shadowOf(screen).getNextStartedActivity();
        ZBarCameraActivity scanner = Robolectric.buildActivity(ZBarCameraActivity.class, camera).setup().get();
        // The scanner screen closes with its own result code and no scan, and the field stays
        // empty.
        shadowOf(screen).receiveResult(camera, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());  // nothing scanned
        assertEquals("", vin.getText().toString());
        // a barcode scan of 18 characters carries a leading one before the VIN
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "I1FTFW1ET9DFC10312"));
        // The 18-character scan loses its first character, leaving the 17-character VIN.
        assertEquals("1FTFW1ET9DFC10312", vin.getText().toString());

        screen.findViewById(R.id.imgQrScan).performClick();
        Intent qr = shadowOf(screen).getNextStartedActivity();
        // The QR scan is started as an implicit intent action rather than a named activity.
        assertEquals("com.google.zxing.client.android.SCAN", qr.getAction());
        shadowOf(screen).receiveResult(qr, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "JTDKN3DU6A0123456"));
        // A 17-character QR result is used as it is.
        assertEquals("JTDKN3DU6A0123456", vin.getText().toString());
    }
}
