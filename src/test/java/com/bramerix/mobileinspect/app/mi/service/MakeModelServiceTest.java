package com.bramerix.mobileinspect.app.mi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.data.model.plist.DecodeResponse;
import com.bramerix.mobileinspect.app.mi.database.model.InspectionType;
import com.bramerix.mobileinspect.app.mi.ui.MakeModelActivity;
import com.bramerix.mobileinspect.app.mi.ui.VehicleMajorOptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


/** Manual year/make/model entry after a failed VIN decode: MakeModelActivity gets the decode and opens the options screen. */
public class MakeModelServiceTest extends AppTest {

    @Test
    public void enteredVehicleComesBackAsADecodeForTheNextScreen() {
        signIn("tryout", "welcome1");
        DecodeResponse failed = new DecodeResponse();
        failed.setVin("N/A");
        Mi.Current.DecodeResponse(failed);
        InspectionType type = new InspectionType();
        type.typeId = 1;
        type.description = "Condition report";
        Mi.Current.preWorkflowData().setInspectionType(type);

        // Created only: the placeholder layouts have no fields, so the intent is the one its menu builds.
        MakeModelActivity screen = Robolectric.buildActivity(MakeModelActivity.class).create().get();
        Intent intent = new Intent(screen, MakeModelService.class)
                .putExtra(MakeModelActivity.MAKE_MODEL_YEAR, "2012").putExtra(MakeModelActivity.MAKE_MODEL_MAKE, "Ford")
                .putExtra(MakeModelActivity.MAKE_MODEL_MODEL, "F-150").putExtra(MakeModelActivity.MAKE_MODEL_SERIES, "XLT")
                .putExtra("com.bramerix.android.mi.extra.STATUS_RECEIVER", screen.getM_receiver());
        Robolectric.buildIntentService(MakeModelService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(VehicleMajorOptionActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        DecodeResponse decoded = Mi.Current.DecodeResponse();
        assertEquals("Ford", decoded.getMake());
        assertEquals("F-150", decoded.getModel());
        assertEquals("2012", decoded.getYear());
        assertNotNull(decoded.getInspectionId());
        assertFalse(decoded.getBodyNames().isEmpty());
        assertEquals(type, decoded.getInspectionType());
    }
}
