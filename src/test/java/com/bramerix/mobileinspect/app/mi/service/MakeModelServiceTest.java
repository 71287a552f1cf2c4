/*
 * Follows a VIN that the server cannot decode through the failover dialog to the manual year, make
 * and model screen. The makes and models in that screen come from a data refresh that the test
 * runs by hand. The test checks the screen's input rules first: an empty year gives one toast, a
 * year out of range gives another, and neither starts a service. A valid entry starts
 * MakeModelService, whose reply becomes the decode kept in Mi.Current and opens the major options.
 */
package com.bramerix.mobileinspect.app.mi.service;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.ui.MakeModelActivity;
import com.bramerix.mobileinspect.app.mi.ui.NewInspectionActivity;
import com.bramerix.mobileinspect.app.mi.ui.VehicleMajorOptionActivity;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A valid VIN the server cannot decode (unknown maker): the failover dialog leads to the manual
 * year/make/model screen, which wants a year, make and model, and whose entry the service turns into a
 * decode for the major options.
 */
@Config(qualifiers = "w800dp-h1280dp")
public class MakeModelServiceTest extends AppTest {

    @Test
    public void undecodedVinIsEnteredByHand() {
        signIn("tryout", "welcome1");
        // the first sign-in's data refresh, as the sign-in screen starts it: it brings the makes and models
        Robolectric.buildIntentService(RefreshDataService.class, new Intent(app, RefreshDataService.class)).handleIntent();
        NewInspectionActivity vin = vinScreen();
        ((EditText) vin.findViewById(R.id.vin)).setText("1M8GDM9AXKP042788");
        tap(vin, "Submit");
        // Running the decode service is what raises the failover dialog, because the server
        // rejects the manufacturer.
        run(ChromeService.class);
        AlertDialog failover = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unknown manufacturer 1M8", shadowOf(failover).getTitle().toString());
        // The positive button accepts the failover, and idle lets the screen start the manual
        // entry screen.
        failover.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        MakeModelActivity manual = next(vin, MakeModelActivity.class);
        // The make and model are tapped in lists filled from the refreshed data, so without the
        // refresh above these taps find nothing.
        tap(manual, "Ford");
        tap(manual, "F-150");
        tap(manual, "Continue");
        // The year is still empty at this point, which gives the missing-information toast.
        assertEquals("Missing Vehicle Information!", ShadowToast.getTextOfLatestToast());
        ((EditText) manual.findViewById(R.id.editYear)).setText("1700");
        tap(manual, "Continue");
        assertEquals("Please input a valid year!", ShadowToast.getTextOfLatestToast());
        // Neither rejected entry may start MakeModelService, so no service is queued yet.
        assertNull(shadowOf(app).getNextStartedService());
        ((EditText) manual.findViewById(R.id.editYear)).setText("2019");
        // Tapping the model fills the model field, so only the year has to be typed.
        assertEquals("F-150", ((EditText) manual.findViewById(R.id.editModel)).getText().toString());
        tap(manual, "Continue");
        run(MakeModelService.class);

        VehicleMajorOptionActivity options = next(manual, VehicleMajorOptionActivity.class);
        assertNotNull(text(options, "F-150"));
        // The decode kept in Mi.Current now carries the typed VIN, year and make, together with a
        // new inspection id from the service.
        DecodeResponse decoded = Mi.Current.DecodeResponse();
        assertEquals("1M8GDM9AXKP042788", decoded.getVin());
        assertEquals("2019", decoded.getYear());
        assertEquals("Ford", decoded.getMake());
        assertNotNull(decoded.getInspectionId());
    }
}
