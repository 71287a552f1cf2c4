/*
 * Drives the VIN screen through its server decode with the tests' local server behind it and
 * checks each place the flow can end. Each test signs in, opens the VIN screen, taps Submit and
 * then runs the service that the tap only started, so the reply reaches the screen before the next
 * screen is looked for. The decode kept in Mi.Current is shared by later screens and assertions.
 * One style leads to the major options, two styles lead to the style list, and a stopped server
 * leaves the user on the VIN screen.
 */
package com.bramerix.mobileinspect.app.mi.service;

import static com.bramerix.mobileinspect.app.mi.ui.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.bramerix.mobileinspect.app.mi.AppTest;
import com.bramerix.mobileinspect.app.mi.Mi;
import com.bramerix.mobileinspect.app.mi.database.Database;
import com.bramerix.mobileinspect.app.mi.database.model.Record;
import com.bramerix.mobileinspect.app.mi.ui.ChromeStyleSelectViewActivity;
import com.bramerix.mobileinspect.app.mi.ui.NewInspectionActivity;
import com.bramerix.mobileinspect.app.mi.ui.StagesActivity;
import com.bramerix.mobileinspect.app.mi.ui.VehicleMajorOptionActivity;
import com.bramerix.mobileinspector.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The VIN screen's submit decodes the VIN on the server: one style goes straight to the major options,
 * whose submit makes the record and opens its stages; two styles ask for the style first.
 */
@Config(qualifiers = "w800dp-h1280dp")
public class ChromeServiceTest extends AppTest {

    @Test
    public void decodedVinGoesThroughMajorOptionsToTheStages() {
        // Every test here starts from a signed-in account, because the VIN screen and the decode
        // call need the user's session.
        signIn("tryout", "welcome1");
        NewInspectionActivity vin = vinScreen();
        // The screen opens with this VIN already filled in, so the test submits it untouched.
        assertEquals("1GCHK231X3F166668", ((EditText) vin.findViewById(R.id.vin)).getText().toString());
        tap(vin, "Submit");
        // The tap only starts ChromeService, and nothing happens on screen until run executes it.
        run(ChromeService.class);
        VehicleMajorOptionActivity options = next(vin, VehicleMajorOptionActivity.class);
        assertFalse(text(options, "Submit").isEnabled());  // until every option is chosen
        pickOptions(options);
        tap(options, "Submit");
        run(VehicleMajorOptionService.class);
        // The stages come from the reply of VehicleMajorOptionService, so they appear only after
        // that run.
        StagesActivity stages = next(options, StagesActivity.class);  // from the workflow the server sent for the new record
        assertNotNull(text(stages, "Interior"));
        // The stored record is found by the inspection id of the decode kept in Mi.Current, which
        // ties the local row to the server's decode.
        Record record = Database.findBy(Record.class, "inspectionId", Mi.Current.DecodeResponse().getInspectionId()).get(0);
        assertEquals("1GCHK231X3F166668", record.getVin());
        assertEquals("2003", record.getYear());
        // The dealer id comes from the signed-in user, not from the VIN.
        assertEquals(101, (int) record.getDealerId());
        assertEquals("6.0L V8", record.getEngine());
        assertEquals("2500HD Reg Cab 4WD", record.getChromeStyleName());
    }

    @Test
    public void unreachableServerLeavesTheVinScreenWithAMessage() {
        signIn("tryout", "welcome1");
        NewInspectionActivity vin = vinScreen();
        server.stop();
        tap(vin, "Submit");
        run(ChromeService.class);
        assertEquals(ChromeService.SERVER_ERROR, ShadowToast.getTextOfLatestToast());
        // No screen was started, so after the server-error toast the user is still on the VIN
        // screen.
        assertNull(shadowOf(vin).getNextStartedActivity());
    }

    @Test
    public void vinWithTwoStylesAsksForTheStyle() {
        signIn("tryout", "welcome1");
        NewInspectionActivity vin = vinScreen();
        ((EditText) vin.findViewById(R.id.vin)).setText("1FTFW1ET9DFC10312");
        tap(vin, "Submit");
        run(ChromeService.class);
        ChromeStyleSelectViewActivity styles = next(vin, ChromeStyleSelectViewActivity.class);
        assertNotNull(text(styles, "SuperCrew XLT 4WD"));
        // The tapped style, not the first one listed, is sent by ChromeStyleService.
        tap(styles, "SuperCrew Lariat 4WD");
        run(ChromeStyleService.class);
        VehicleMajorOptionActivity options = next(styles, VehicleMajorOptionActivity.class);
        assertNotNull(text(options, "SuperCrew Lariat 4WD"));
        // The trim and the style id 3002 in the kept decode belong to the tapped Lariat style,
        // which shows that the choice replaced the decode.
        assertEquals("Lariat", Mi.Current.DecodeResponse().getTrimLevel());
        assertEquals(3002, (int) Mi.Current.DecodeResponse().getSelectedStyle().getStyleId());
    }
}
